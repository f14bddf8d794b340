package com.evrelio.legoedude;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

/**
 * A fragment representing a single Issue detail screen. This fragment is
 * contained in a {@link IssueDetailActivity}.
 */
public class IssueDetailFragment extends Fragment {

	/**
	 * Argument key holding the issue's key in the publication's issue map; the activity copies its
	 * intent extra under this same key.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Stays null when the lookup in onCreate fails, which makes onCreateView show nothing outside
	 * the first load.
	 */
	private Issue mItem;

	/**
	 * Assigned in onCreateView on the first load or when mItem is set; in the remaining case it is
	 * left untouched.
	 */
	private WebView mWebView;

	private Activity activity;

	private WebViewClient viewClient = new WebViewClient() {
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.d("3D Issue Publication", "Loading: " + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("3D Issue Publication", "Loading: " + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.i("3D Issue Publication", "Loading: " + url);
			super.onLoadResource(view, url);
		}

	};
	/**
	 * Sends page console output to the log and handles HTML5 full-screen video.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.i("Publiction console message:", message);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			// When the full-screen view is a FrameLayout whose focused child is a VideoView, the
			// video is removed from that frame and started directly; any other custom view gets
			// only the default handling from super.
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					frame.removeView(video);
					video.start();
				}
			}
		}
		
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mItem and mWebView across configuration changes, so the
		// lookup below is not repeated then.
		setRetainInstance(true);
		// The issue to show is looked up in the current publication's issue map.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			if (getArguments().getString(ARG_ITEM_ID) != null) {
				try {
					if (AppDetails.currentPublication != null)
						{ 
						if (AppDetails.currentIssue != null){
							Log.i("Current Issue: ", "" + AppDetails.currentIssue.toString());
						}
						Log.i("Current Pub Issue Map: ", AppDetails.currentPublication.getIssueMap().toString());
						// If the key is absent, get returns null and reading title throws here,
						// before the assignment below. The catch logs it, mItem stays null and
						// AppDetails.currentIssue keeps its old value.
						Log.i(" Issue to use: ", AppDetails.currentPublication.getIssueMap().get(getArguments().getString(ARG_ITEM_ID)).title);
						AppDetails.currentIssue = AppDetails.currentPublication.getIssueMap().get(getArguments().getString(ARG_ITEM_ID));
						mItem = AppDetails.currentIssue;
						Log.d("DetailView", "ISSUE: " + mItem.displayName);
						} else {
							Log.i("Issue Detail", "currnet Publication is null");
						}
				} catch (Exception e) {
					Log.i("Detail Fragment", "Problem showing issue: " + e.toString());
				}
			}
		}
		this.activity = getActivity();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("DetailView", "On CreateView");
		View rootView = inflater.inflate(R.layout.fragment_issue_detail, container, false);
		Log.d("DetailView", "RootView Inflated");
		// While AppDetails.firstLoad is set a static welcome page is shown. The tablet page is
		// used for tablets and for Kindle devices that are not tablets, and the phone page only
		// when neither flag is set.
		if (AppDetails.firstLoad) {
			Log.d("DetailView", "First Load");
			String data;
			if (AppDetails.isKindle && !AppDetails.isTablet) {
				data = readTextFromResource(R.raw.initial_tablet);
			} else {
				if (AppDetails.isTablet) {
					data = readTextFromResource(R.raw.initial_tablet);
				} else {
					data = readTextFromResource(R.raw.initial_phone);
				}
			}
			this.mWebView = (WebView) rootView.findViewById(R.id.issue_detail);
			this.mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
			// An alpha of 1 out of 255 makes the background black but almost fully transparent.
			this.mWebView.setBackgroundColor(Color.argb(1,0,0,0));
		}
		// Show the issue in the web view, filling the placeholders of the index template.
		else {
			
			if (this.mItem != null) {
				Log.d("DetailView", "Loading Issue " + this.mItem.displayName);
				String data;
				// The img source is localUrl directly followed by bgImage; an empty bgImage drops
				// the whole div so no image element is emitted.
				String backgroundImage = "<div id=\"pgbk\"><img src=\"" + mItem.localUrl + mItem.bgImage + "\" width=\"100%\" height=\"100%\" /></div>";
				if (mItem.bgImage.equalsIgnoreCase("")) {
					backgroundImage = "";
				}
				// Each call replaces only the leftmost remaining %@ token, so these eight calls
				// must follow the template's token order: background colour, three preloader
				// colours, local URL, remote URL, company id, background markup. quoteReplacement
				// keeps $ and backslashes in the values from being read as group references. Any
				// token left over stays literal, and calls with no token left change nothing.
				data = readTextFromResource(R.raw.index);
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.bgColour));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.preloaderColour));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.preloaderColour));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.preloaderColour));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.localUrl));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(this.mItem.remoteUrl));
				// A null or empty company id becomes an empty string so its token is still
				// consumed.
				data = data.replaceFirst("%@", Matcher.quoteReplacement((mItem.companyid == null || mItem.companyid.equalsIgnoreCase("")) ? "" : mItem.companyid));
				data = data.replaceFirst("%@", Matcher.quoteReplacement(backgroundImage));
				Log.i("Detail View", "Remote URL passed into HTML5: " + this.mItem.remoteUrl);
				this.mWebView = (WebView) rootView.findViewById(R.id.issue_detail);
				this.mWebView.getSettings().setJavaScriptEnabled(true);
				this.mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				this.mWebView.getSettings().setSupportMultipleWindows(true);
				this.mWebView.getSettings().setLoadWithOverviewMode(true);
				this.mWebView.getSettings().setUseWideViewPort(true);
				this.mWebView.getSettings().setDatabaseEnabled(true);
				// HTML5 databases are kept in a database folder under the app's private files
				// directory.
				this.mWebView.getSettings().setDatabasePath(mWebView.getContext().getFilesDir().getPath() + "/database");
				this.mWebView.getSettings().setDomStorageEnabled(true);
				this.mWebView.setWebChromeClient(chromeClient);
				this.mWebView.setAnimationCacheEnabled(true);
				// The last two setters need API 16, so all three are placed behind this check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					this.mWebView.getSettings().setAllowFileAccess(true);
					this.mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
					this.mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}
				this.mWebView.getSettings().setAppCacheEnabled(true);
				this.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				this.mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
			} else
			{
			Log.d("DetailView", "NOT GOING TO SHOW ANYTHING");
			}
		}

		// Runs for either branch whenever a WebView was obtained; every "Mobile" in the current
		// user agent becomes "Kindle".
		if(AppDetails.isKindle && this.mWebView != null)
		{
			this.mWebView.getSettings().setUserAgentString(this.mWebView.getSettings().getUserAgentString().replaceAll("Mobile", "Kindle"));
			Log.i("User AGENT", "Set user agent for kindle to: " + this.mWebView.getSettings().getUserAgentString() );
		}
		
		return rootView;
	}

	/**
	 * Loading about:blank replaces the current page; if mWebView is null the exception is only
	 * logged as a warning.
	 */
	public void clearWebView() {
		try {
			this.mWebView.loadUrl("about:blank");
		} catch (Exception e) {
			Log.w("Exception in Detail View", e.toString());
		}
	}

	/**
	 * Copies the raw resource one byte at a time into memory and decodes it with the platform
	 * default charset. On an IOException the stack trace is printed and whatever bytes were read
	 * so far are returned, possibly an empty string.
	 */
	private String readTextFromResource(int resourceID) {
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toString();
	}
}

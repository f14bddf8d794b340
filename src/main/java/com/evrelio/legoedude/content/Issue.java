package com.evrelio.legoedude.content;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import com.evrelio.legoedude.helper.ThumbQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One issue of a publication, as the feed gives it, with its download state.
 */
public class Issue {

	public enum DownloadState {
		NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE
	}

	public String title;
	public String displayName;
	public Date date;
	public String bgImage;
	public String bgColour;
	public String preloaderColour;
	public String companyid;
	/** The issue's folder on the content server and on the device, both ending in "/". */
	public String remoteUrl;
	public String localUrl;

	private final ArrayList<String> files = new ArrayList<String>();
	/**
	 * Starts COMPLETE and the constructor demotes it if any listed file is missing on the device,
	 * so an issue with an empty file list starts complete.
	 */
	private DownloadState downloadState = DownloadState.COMPLETE;
	private Integer progress = 0;
	private ProgressBar progressBar;
	private boolean firstView = true;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public Issue(JSONObject json, String remoteUrl, String localUrl) throws Exception {
		this.title = json.getString("title");
		this.displayName = json.getString("displayName");
		// A date not in yyyy-MM-dd form throws, which fails the whole feed read.
		this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.getString("date"));
		// bgImage and companyid may be absent; every other field is required and throws when
		// missing.
		this.bgImage = json.optString("bgImage");
		this.bgColour = json.getString("bgColour");
		this.preloaderColour = json.getString("preloaderColour");
		this.companyid = json.optString("companyid");
		this.remoteUrl = remoteUrl;
		this.localUrl = localUrl;
		JSONArray names = json.getJSONArray("files");
		for (int i = 0; i < names.length(); i++) {
			files.add(names.getString(i));
			// Only presence is checked, not size or content.
			if (!new File(localUrl + names.getString(i)).exists()) {
				downloadState = DownloadState.NOT_STARTED;
			}
		}
	}

	/**
	 * Fetches every file of the issue, one after the other, on the calling thread; the state, the
	 * progress bar and the grid are updated on the main thread.
	 */
	public void download() {
		// Example: with two files the bar, whose max is the file count, goes to 1 and then to 2.
		progress = 0;
		setStateLater(DownloadState.DOWNLOADING);
		try {
			for (String name : files) {
				// A failure leaves the earlier files on disk; fetch removes only the partial one.
				ThumbQueue.fetch(remoteUrl + name, new File(localUrl + name));
				// Posts run in order on the main looper, so COMPLETE lands after the last progress
				// step.
				mainHandler.post(new Runnable() {
					public void run() {
						progress++;
						if (progressBar != null) {
							progressBar.setProgress(progress);
						}
					}
				});
			}
		} catch (IOException e) {
			Log.w("Issue download", title + ": " + e.toString());
			setStateLater(DownloadState.NOT_STARTED);
			return;
		}
		setStateLater(DownloadState.COMPLETE);
	}

	private void setStateLater(final DownloadState state) {
		mainHandler.post(new Runnable() {
			public void run() {
				setState(state);
			}
		});
	}

	/**
	 * Sets the state and redraws the grid; main thread only. A completed issue's cached thumbnail
	 * is dropped, as it may carry the download badge, so its cell decodes it again once.
	 */
	public void setState(DownloadState state) {
		downloadState = state;
		if (AppDetails.issueAdapter != null) {
			// -1 once the issue has left the adapter, as after a delete; then no image is dropped.
			int position = AppDetails.issueAdapter.values.indexOf(this);
			if (state == DownloadState.COMPLETE && position >= 0) {
				AppDetails.issueAdapter.imgRef.set(position, new WeakReference<Bitmap>(null));
			}
			AppDetails.issueAdapter.notifyDataSetChanged();
		}
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public Integer getProgress() {
		return progress;
	}

	public int getNumFilesToDownload() {
		return files.size();
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public boolean getFirstView() {
		return firstView;
	}

	public void setFirstView(boolean firstView) {
		this.firstView = firstView;
	}
}

/*
 * Runs the launcher screen. onCreate records the device's traits in AppDetails and may open the
 * welcome screen, then reads the publication feed on a background thread and posts the result to
 * showGrid on the main thread. showGrid stores the publications in AppDetails.publicationMap, puts
 * a grid fragment for the first publication in the content area and, on the first load, closes the
 * welcome screen. Taps come back through onItemSelected, which deletes, opens or queues an issue
 * depending on edit mode and the issue's state. The menu's edit item flips AppDetails.editMode and
 * redraws the grid.
 */
package com.evrelio.legoedude;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;
import com.evrelio.legoedude.content.Publication;
import com.evrelio.legoedude.helper.ThumbQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: reads the publication feed from the content server and shows the grid of the
 * first publication's issues. Taps open, download or (in edit mode) delete an issue.
 */
public class IssueListActivity extends FragmentActivity implements IssueGridViewFragment.Callbacks {

	/**
	 * Preference key for the content server's base URL. Its value must end in "/" because
	 * "feed.json" and the issue paths are appended to it directly.
	 */
	public static final String PREF_SERVER_URL = "server_url";
	/**
	 * Request code of the welcome screen, so that showGrid can close it again with finishActivity.
	 */
	private static final int WELCOME_REQUEST = 1;
	/**
	 * Static, so it is shared by every instance of the activity. Its single thread runs issue
	 * downloads strictly one after another, in the order they were tapped.
	 */
	private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		// A smallest width of 600dp or more counts as a tablet, and 600 to 719dp as a 7-inch one.
		// For example, 640dp sets both flags, while 720dp sets only isTablet.
		AppDetails.isTablet = config.smallestScreenWidthDp >= 600;
		AppDetails.is7inchTablet = AppDetails.isTablet && config.smallestScreenWidthDp < 720;
		AppDetails.isKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		// The thumbnail queue is built once and kept across activity restarts, so its record of
		// issues already queued survives them too.
		if (AppDetails.thumbQ == null) {
			AppDetails.thumbQ = new ThumbQueue();
		}
		// On the first launch the welcome screen opens at once. It stays open until showGrid has
		// handled the feed read, which is also where firstLoad is cleared.
		if (AppDetails.firstLoad) {
			startActivityForResult(new Intent(this, IssueDetailActivity.class), WELCOME_REQUEST);
		}
		// Read on the main thread before the worker starts. The string resource is the default
		// when no server has been stored.
		final String server = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREF_SERVER_URL, getString(R.string.server_url));
		final String files = getFilesDir().getPath() + "/";
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// The network read must stay off the main thread. Its result, which may be null, is posted
		// back because the fragment work in showGrid has to run on the main thread.
		new Thread(new Runnable() {
			public void run() {
				final HashMap<String, Publication> publications = readFeed(server, files);
				mainHandler.post(new Runnable() {
					public void run() {
						showGrid(publications);
					}
				});
			}
		}).start();
	}

	/** Reads the feed; null when it can't be read. */
	private static HashMap<String, Publication> readFeed(String server, String files) {
		// The "\\A" delimiter makes the Scanner return the whole stream as one token. Each issue's
		// folder is "<publication title>/<issue title>/", appended both to the server URL and to
		// the files directory. For example, "Sample_Magazine/Autumn_2026/" gives remote and local
		// folders that differ only in their root.
		try {
			Scanner in = new Scanner(new URL(server + "feed.json").openStream(), "UTF-8");
			JSONArray feed = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("publications");
			in.close();
			// A LinkedHashMap keeps the feed's order, so the "first" publication in showGrid is
			// the first one listed in the feed.
			HashMap<String, Publication> publications = new LinkedHashMap<String, Publication>();
			for (int p = 0; p < feed.length(); p++) {
				String title = feed.getJSONObject(p).getString("title");
				JSONArray entries = feed.getJSONObject(p).getJSONArray("issues");
				ArrayList<Issue> issues = new ArrayList<Issue>();
				for (int i = 0; i < entries.length(); i++) {
					String path = title + "/" + entries.getJSONObject(i).getString("title") + "/";
					issues.add(new Issue(entries.getJSONObject(i), server + path, files + path));
				}
				publications.put(title, new Publication(title, issues));
			}
			return publications;
		} catch (Exception e) {
			Log.w("Issue list", "Feed not read: " + e.toString());
			return null;
		}
	}

	/**
	 * Runs on the main thread. With a null map it leaves the old publicationMap in place and shows
	 * a toast, but the grid fragment is still added with a null id, just as it is for an empty
	 * feed.
	 */
	private void showGrid(HashMap<String, Publication> publications) {
		String first = null;
		if (publications == null) {
			Toast.makeText(this, R.string.feed_error, Toast.LENGTH_LONG).show();
		} else {
			AppDetails.publicationMap = publications;
			if (!publications.isEmpty()) {
				first = publications.keySet().iterator().next();
			}
		}
		Bundle arguments = new Bundle();
		arguments.putString(IssueGridViewFragment.ARG_ITEM_ID, first);
		IssueGridViewFragment fragment = new IssueGridViewFragment();
		fragment.setArguments(arguments);
		// commitAllowingStateLoss is used because the feed can arrive after the activity has saved
		// its state, and a plain commit would throw at that point.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
		// Runs whether the feed read succeeded or failed, so the welcome screen never outlives the
		// first read.
		if (AppDetails.firstLoad) {
			AppDetails.firstLoad = false;
			finishActivity(WELCOME_REQUEST);
		}
	}

	/**
	 * Taps on QUEUED or DOWNLOADING issues fall through every branch and do nothing, so the same
	 * issue can't be queued twice. In edit mode the issue is removed whatever its state, and its
	 * state is reset to NOT_STARTED so that it shows as downloadable again.
	 */
	@Override
	public void onItemSelected(final Issue issue) {
		if (AppDetails.editMode) {
			deleteFiles(new File(issue.localUrl));
			AppDetails.issueAdapter.removeImage(issue);
			AppDetails.issueAdapter.remove(issue);
			issue.setState(DownloadState.NOT_STARTED);
		} else if (issue.getDownloadState() == DownloadState.COMPLETE) {
			issue.setFirstView(false);
			AppDetails.issueAdapter.notifyDataSetChanged();
			Intent detail = new Intent(this, IssueDetailActivity.class);
			detail.putExtra(IssueDetailFragment.ARG_ITEM_ID, issue.title);
			startActivity(detail);
		} else if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
			// QUEUED is set here on the main thread, before the task runs, so a second tap made
			// before the download starts is ignored.
			issue.setState(DownloadState.QUEUED);
			downloads.execute(new Runnable() {
				public void run() {
					issue.download();
				}
			});
		}
	}

	/**
	 * Depth-first: children are deleted before their folder, because File.delete fails on a
	 * directory that isn't empty. listFiles returns null for a plain file or a missing path, and
	 * then only the path itself is deleted.
	 */
	private static void deleteFiles(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		file.delete();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The label names the action a tap will take: "edit" while editing is off, "done" while it
		// is on. invalidateOptionsMenu rebuilds the label after each toggle.
		menu.add(Menu.NONE, android.R.id.edit, Menu.NONE, AppDetails.editMode ? R.string.done : R.string.edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.edit) {
			AppDetails.editMode = !AppDetails.editMode;
			invalidateOptionsMenu();
			// The adapter may still be null if the grid hasn't been built yet, for example before
			// the feed has arrived.
			if (AppDetails.issueAdapter != null) {
				AppDetails.issueAdapter.notifyDataSetChanged();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

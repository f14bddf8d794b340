/*
 * Runs the issue list activity under Robolectric and drives it through a scripted sequence of
 * steps read from system properties. It keeps an optional reader activity that a step may open,
 * and shares its picture counter across every call to show. After each step, show waits until
 * quiet reports no thumbnail spinner or queued or running issue download, then reports and
 * captures the screen.
 */
package com.evrelio.legoedude;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * The README's start command, not a test: starts the app in Robolectric as its user does, then
 * takes the steps given in -Dsteps (a cell's position taps it, "edit" selects the action-bar item,
 * "back" leaves the reader, "restart" starts the app again). After each step it prints what the
 * screen shows and saves a picture of it as target/screen-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	/**
	 * Numbers the saved pictures and rises by one per show call, so the screen after launch
	 * becomes screen-0.png.
	 */
	private int screens = 0;

	@Test
	public void run() throws Exception {
		// The server property replaces the inherited server value with the file URI of the given
		// path.
		if (System.getProperty("server") != null) {
			server = new File(System.getProperty("server")).toURI().toString();
		}
		if (System.getProperty("qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		// Setting this before start makes the line below report whether reading the feed cleared
		// it.
		AppDetails.firstLoad = true;
		ActivityController<IssueListActivity> app = start();
		ActivityController<IssueDetailActivity> reader = null;
		System.out.println("welcome screen closed after the first read of the feed: " + !AppDetails.firstLoad);
		// Drops the activity started during launch, so the loop's check does not mistake it for a
		// reader opened by a step.
		shadowOf(app.get()).getNextStartedActivity();
		show(app, null);
		// With no steps property the split yields one empty string, which the check below skips.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			if (step.equals("edit")) {
				shadowOf(app.get()).clickMenuItem(android.R.id.edit);
			} else if (step.equals("back") && reader != null) {
				reader.get().onBackPressed();
				reader = null;
			} else if (step.equals("restart")) {
				app.pause().stop().destroy();
				app = start();
			} else if (step.matches("[0-9]+")) {
				GridView grid = grid(app);
				int position = Integer.parseInt(step);
				// getChildAt counts only the children on screen, so a position of 5 with the first
				// visible at 3 clicks child 2.
				grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
			}
			Intent started = shadowOf(app.get()).getNextStartedActivity();
			if (started != null) {
				// Any activity a step starts is taken to be a reader, and it replaces the previous
				// one.
				reader = Robolectric.buildActivity(IssueDetailActivity.class, started).setup();
			}
			show(app, reader);
		}
	}

	private void show(ActivityController<IssueListActivity> app, ActivityController<IssueDetailActivity> reader) throws Exception {
		waitFor(() -> true);
		// While cells are still loading, this prints the interim state once and then waits until
		// the grid is quiet.
		if (!quiet(grid(app))) {
			printCells(grid(app));
			System.out.println("...");
			waitFor(() -> quiet(grid(app)));
		}
		Activity screen = app.get();
		// A reader that is finishing, for example after back, falls back to showing the list.
		if (reader != null && !reader.get().isFinishing()) {
			screen = reader.get();
			WebView page = (WebView) screen.findViewById(R.id.issue_detail);
			String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
			try (FileWriter out = new FileWriter("target/reader.html")) {
				out.write(html);
			}
			System.out.println("reader \"" + screen.getTitle() + "\": " + html.length() + " characters, saved as target/reader.html");
		} else {
			printCells(grid(app));
		}
		View root = screen.getWindow().getDecorView();
		// The picture takes the decor view's laid-out size and is drawn from the whole window.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		String name = "target/screen-" + screens++ + ".png";
		try (FileOutputStream out = new FileOutputStream(name)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + name);
	}

	private static void printCells(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			ProgressBar bar = (ProgressBar) cell.findViewById(R.id.downloadProgressBar);
			// A cell shows "thumbnail" when its thumb is visible and "spinner" otherwise, and adds
			// "3/10 files" style progress only when a progress bar exists and is visible.
			System.out.println(text(cell, R.id.issueName) + " | " + text(cell, R.id.date)
					+ (cell.findViewById(R.id.issueThumb).getVisibility() == View.VISIBLE ? " | thumbnail" : " | spinner")
					+ (bar != null && bar.getVisibility() == View.VISIBLE ? " | " + bar.getProgress() + "/" + bar.getMax() + " files" : ""));
		}
	}

	/** No thumbnail or issue download is under way. */
	private static boolean quiet(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.iSpinner).getVisibility() == View.VISIBLE) {
				return false;
			}
		}
		// A null adapter counts as having no issues, so only the spinners decide.
		for (Issue issue : AppDetails.issueAdapter == null ? new java.util.ArrayList<Issue>() : AppDetails.issueAdapter.values) {
			if (issue.getDownloadState() == DownloadState.QUEUED || issue.getDownloadState() == DownloadState.DOWNLOADING) {
				return false;
			}
		}
		return true;
	}
}

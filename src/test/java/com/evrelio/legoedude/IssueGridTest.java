/*
 * Tests the launcher grid: the order and labels of the issues, and the column count for each
 * screen size, orientation and manufacturer. It also covers the toast for an unreadable feed, and
 * thumbnail fetching with its spinners and download badge. Finally, it checks that edit mode
 * deletes a tapped issue while each remaining cell keeps its own name and thumbnail.
 */
package com.evrelio.legoedude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * A tall screen, so every cell is laid out and can be reached with getChildAt.
 */
@Config(qualifiers = "h1200dp")
public class IssueGridTest extends AppTest {

	@Test
	public void startShowsTheIssuesNewestFirst() throws Exception {
		GridView grid = grid(start());
		// The stub feed has four issues. They must appear newest first, each with its date written
		// out in full.
		assertEquals(4, grid.getChildCount());
		String[] names = { "Autumn 2026", "Summer 2026", "Spring 2026", "Winter 2025" };
		String[] dates = { "September 1, 2026", "June 1, 2026", "March 1, 2026", "December 1, 2025" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], text(grid.getChildAt(i), R.id.issueName));
			assertEquals(dates[i], text(grid.getChildAt(i), R.id.date));
		}
	}

	@Test
	public void columnsFollowTheDeviceAndOrientation() throws Exception {
		// Each case gives the qualifiers, the manufacturer and the expected columns. A phone gets
		// 1 column in portrait and 2 in landscape, an Amazon device one more in each, and an
		// sw600dp tablet 3 and 4.
		String[][] cases = { { "port", "Google", "1" }, { "land", "Google", "2" }, { "port", "Amazon", "2" },
				{ "land", "Amazon", "3" }, { "sw600dp-port", "Google", "3" }, { "sw600dp-land", "Google", "4" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			ShadowBuild.setManufacturer(c[1]);
			// start() builds a new activity each round, so onCreate reads that round's
			// configuration and manufacturer again.
			assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), grid(start()).getNumColumns());
		}
	}

	@Test
	public void anUnreadableFeedShowsAMessageAndAnEmptyGrid() throws Exception {
		// A file URI to a folder that doesn't exist makes the read of feed.json fail, so readFeed
		// returns null.
		server = new File("no-such-server").toURI().toString();
		assertEquals(0, grid(start()).getCount());
		assertEquals("The issues could not be loaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingThumbnailsAreFetchedAndShownWithTheDownloadBadge() throws Exception {
		GridView grid = grid(start());
		// No visible spinners means every thumbnail fetch has ended and its cell has been updated.
		waitFor(() -> spinners(grid) == 0);
		for (Issue issue : AppDetails.issueAdapter.values) {
			assertTrue(new File(issue.localUrl + "t.jpg").exists());
		}
		// A fresh redraw, pumped through waitFor(() -> true), rebinds every cell so the checks
		// below see the images they show now.
		AppDetails.issueAdapter.notifyDataSetChanged();
		waitFor(() -> true);
		for (int i = 0; i < 4; i++) {
			ImageView thumb = (ImageView) grid.getChildAt(i).findViewById(R.id.issueThumb);
			assertEquals(View.VISIBLE, thumb.getVisibility());
			// the badge widens the 120 pixel thumbnail by 3dp
			assertEquals(123, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void aThumbnailTheServerLacksKeepsItsSpinner() throws Exception {
		// Without Summer 2026's thumbnail its fetch fails and only logs a warning, so cell 1 keeps
		// its spinner.
		serverWithout("Sample_Magazine/Summer_2026/t.jpg");
		GridView grid = grid(start());
		waitFor(() -> spinners(grid) == 1);
		// The sleep gives any late update time to arrive. The spinner count must still be one
		// afterwards.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(1, spinners(grid));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iSpinner).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editModeDeletesATappedIssueAndKeepsTheOthersInLine() throws Exception {
		// Issue 0 is downloaded first, so that edit mode has a local folder to delete.
		ActivityController<IssueListActivity> app = start();
		GridView grid = grid(app);
		ArrayList<Issue> issues = new ArrayList<Issue>(AppDetails.issueAdapter.values);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> issues.get(0).getDownloadState() == DownloadState.COMPLETE && spinners(grid) == 0);
		shadowOf(app.get()).clickMenuItem(android.R.id.edit);
		waitFor(() -> true);
		for (int i = 0; i < 4; i++) {
			assertEquals(Color.GRAY, ((TextView) grid.getChildAt(i).findViewById(R.id.issueName)).getCurrentTextColor());
		}
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> true);
		// The edit-mode tap removed the issue's whole folder, not just its files.
		assertFalse(new File(issues.get(0).localUrl).exists());
		assertEquals(3, grid.getChildCount());
		// After the removal, each cell must show the next issue's name and that issue's own
		// thumbnail. The images are compared by one pixel against the decoded t.jpg, which checks
		// that they shifted together with their issues.
		for (int i = 0; i < 3; i++) {
			assertEquals(issues.get(i + 1).displayName, text(grid.getChildAt(i), R.id.issueName));
			Bitmap thumb = ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.issueThumb)).getDrawable()).getBitmap();
			assertEquals(AppDetails.issueAdapter.decodeFile(issues.get(i + 1).localUrl + "t.jpg", null).getPixel(60, 120), thumb.getPixel(60, 120));
		}
		// Leaving edit mode turns the names black again.
		shadowOf(app.get()).clickMenuItem(android.R.id.edit);
		waitFor(() -> true);
		assertEquals(Color.BLACK, ((TextView) grid.getChildAt(0).findViewById(R.id.issueName)).getCurrentTextColor());
	}

	/**
	 * Counts the cells whose spinner is visible, that is, the thumbnails still being waited for.
	 */
	private static int spinners(GridView grid) {
		int visible = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.iSpinner).getVisibility() == View.VISIBLE) {
				visible++;
			}
		}
		return visible;
	}
}

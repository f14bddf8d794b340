/*
 * Tests downloading an issue from the grid. A tap queues the issue, and its progress counts the
 * files fetched. A file the server lacks leaves the issue NOT_STARTED, and an issue whose files
 * are already on the device starts out COMPLETE.
 */
package com.evrelio.legoedude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * A tall screen, so that all four cells are laid out and getChildAt can reach each of them.
 */
@Config(qualifiers = "h1200dp")
public class IssueDownloadTest extends AppTest {

	@Test
	public void aTapDownloadsTheIssueCountingItsFiles() throws Exception {
		// Holding bg.jpg stops the download after its first file, so the issue can be checked
		// mid-download with its progress at 1 of 2.
		serveHolding("/Sample_Magazine/Autumn_2026/bg.jpg");
		GridView grid = grid(start());
		Issue autumn = AppDetails.issueAdapter.values.get(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The state turns QUEUED synchronously inside the tap handler, before the executor runs
		// the download.
		assertEquals(DownloadState.QUEUED, autumn.getDownloadState());
		waitFor(() -> autumn.getProgress() == 1);
		assertEquals(DownloadState.DOWNLOADING, autumn.getDownloadState());
		ProgressBar bar = (ProgressBar) grid.getChildAt(0).findViewById(R.id.downloadProgressBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(1, bar.getProgress());
		assertEquals(2, bar.getMax());
		grid.performItemClick(grid.getChildAt(0), 0, 0); // a tap while it downloads does nothing
		assertEquals(DownloadState.DOWNLOADING, autumn.getDownloadState());
		release.countDown();
		waitFor(() -> autumn.getDownloadState() == DownloadState.COMPLETE);
		// The cell loses its progress bar once it redraws as COMPLETE.
		waitFor(() -> grid.getChildAt(0).findViewById(R.id.downloadProgressBar) == null);
		assertTrue(new File(autumn.localUrl + "index.html").exists());
		assertTrue(new File(autumn.localUrl + "bg.jpg").exists());
		assertEquals(Color.rgb(71, 130, 180), ((TextView) grid.getChildAt(0).findViewById(R.id.issueName)).getCurrentTextColor());
	}

	@Test
	public void aFileTheServerLacksLeavesTheIssueNotStarted() throws Exception {
		// With bg.jpg missing, fetch throws and the download puts the state back to NOT_STARTED.
		// Opening the source fails before the destination is created, so no bg.jpg is left on the
		// device.
		serverWithout("Sample_Magazine/Autumn_2026/bg.jpg");
		GridView grid = grid(start());
		Issue autumn = AppDetails.issueAdapter.values.get(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> autumn.getDownloadState() == DownloadState.NOT_STARTED);
		assertEquals(DownloadState.NOT_STARTED, autumn.getDownloadState());
		assertFalse(new File(autumn.localUrl + "bg.jpg").exists());
	}

	@Test
	public void anIssueWhoseFilesAreOnTheDeviceStartsComplete() throws Exception {
		// Winter 2025 sits at position 3 in the sorted grid. The test relies on index.html being
		// its only listed file, which is why copying that one file makes its constructor keep
		// COMPLETE.
		File winter = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sample_Magazine/Winter_2025");
		winter.mkdirs();
		Files.copy(new File("stubs/server/Sample_Magazine/Winter_2025/index.html").toPath(), new File(winter, "index.html").toPath());
		GridView grid = grid(start());
		assertEquals(DownloadState.COMPLETE, AppDetails.issueAdapter.values.get(3).getDownloadState());
		assertEquals(DownloadState.NOT_STARTED, AppDetails.issueAdapter.values.get(0).getDownloadState());
		// A complete issue's cell has no progress bar.
		assertNull(grid.getChildAt(3).findViewById(R.id.downloadProgressBar));
	}
}

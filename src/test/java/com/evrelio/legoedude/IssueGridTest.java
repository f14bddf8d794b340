package com.evrelio.legoedude;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class IssueGridTest extends AppTest {

	@Test
	@Config(qualifiers = "h1200dp")
	public void startShowsTheIssuesNewestFirst() throws Exception {
		GridView grid = grid(start());
		assertEquals(4, grid.getChildCount());
		String[] names = { "Autumn 2026", "Summer 2026", "Spring 2026", "Winter 2025" };
		String[] dates = { "September 1, 2026", "June 1, 2026", "March 1, 2026", "December 1, 2025" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], text(grid.getChildAt(i), R.id.issueName));
			assertEquals(dates[i], text(grid.getChildAt(i), R.id.date));
		}
	}
}

/*
 * Tests the reader, IssueDetailActivity: the page it loads for a downloaded issue, how back and up
 * clear it and close it, and the welcome page shown on the first load. An activity started by the
 * launcher isn't run by Robolectric on its own. Each test therefore takes the started intent from
 * the launcher's shadow and builds the activity from it by hand.
 */
package com.evrelio.legoedude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

public class IssueReaderTest extends AppTest {

	/** Downloads the issue at the position, taps it and opens the reader the tap started. */
	private ActivityController<IssueDetailActivity> openIssue(ActivityController<IssueListActivity> app, int position) throws Exception {
		GridView grid = grid(app);
		Issue issue = AppDetails.issueAdapter.values.get(position);
		if (issue.getDownloadState() != DownloadState.COMPLETE) {
			grid.performItemClick(grid.getChildAt(position), position, position);
			waitFor(() -> issue.getDownloadState() == DownloadState.COMPLETE);
		}
		grid.performItemClick(grid.getChildAt(position), position, position);
		// getNextStartedActivity returns the intent the tap started, which carries the issue's
		// title as an extra.
		return Robolectric.buildActivity(IssueDetailActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
	}

	private static String page(ActivityController<IssueDetailActivity> reader) {
		return shadowOf((WebView) reader.get().findViewById(R.id.issue_detail)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aTapOnADownloadedIssueOpensTheReaderWithTheFilledPage() throws Exception {
		ActivityController<IssueListActivity> app = start();
		ActivityController<IssueDetailActivity> reader = openIssue(app, 0);
		Issue autumn = AppDetails.issueAdapter.values.get(0);
		assertEquals(" Autumn 2026", reader.get().getTitle());
		String page = page(reader);
		// The page is filled from the issue's feed values: its colours, both folder URLs, its
		// company id and a background block pointing at the local bg.jpg.
		assertTrue(page.contains("background: #F2E0D0;"));
		assertTrue(page.contains("border-top: 4px solid #B5533C; border-bottom: 4px solid #B5533C; color: #B5533C;"));
		assertTrue(page.contains("var localUrl = \"" + autumn.localUrl + "\";"));
		assertTrue(page.contains("var remoteUrl = \"" + autumn.remoteUrl + "\";"));
		assertTrue(page.contains("var companyId = \"1001\";"));
		assertTrue(page.contains("<div id=\"pgbk\"><img src=\"" + autumn.localUrl + "bg.jpg\""));
		WebSettings settings = ((WebView) reader.get().findViewById(R.id.issue_detail)).getSettings();
		// Neither file-URL access setting may be turned on in the reader's WebView.
		assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
		// Leaving the reader and pumping the looper lets the grid redraw, after which issue 0's
		// name shows in black.
		reader.pause().stop();
		waitFor(() -> true);
		assertEquals(Color.BLACK, ((TextView) grid(app).getChildAt(0).findViewById(R.id.issueName)).getCurrentTextColor());
	}

	@Test
	public void backAndUpClearTheReaderAndLeaveIt() throws Exception {
		ActivityController<IssueListActivity> app = start();
		ActivityController<IssueDetailActivity> reader = openIssue(app, 0);
		reader.get().onBackPressed();
		assertEquals("about:blank", shadowOf((WebView) reader.get().findViewById(R.id.issue_detail)).getLastLoadedUrl());
		assertTrue(reader.get().isFinishing());
		reader = openIssue(app, 0);
		shadowOf(reader.get()).clickMenuItem(android.R.id.home);
		assertEquals("about:blank", shadowOf((WebView) reader.get().findViewById(R.id.issue_detail)).getLastLoadedUrl());
		// recreate() rebuilds the reader first, for example as on a rotation, and the same
		// clearing must still happen.
		reader = openIssue(app, 0).recreate();
		reader.get().onBackPressed();
		assertEquals("about:blank", shadowOf((WebView) reader.get().findViewById(R.id.issue_detail)).getLastLoadedUrl());
	}

	/** The launcher, with the request codes of the screens it closed. */
	public static class Launcher extends IssueListActivity {
		/**
		 * -1 means nothing has been closed yet.
		 */
		int closed = -1;

		@Override
		public void finishActivity(int requestCode) {
			closed = requestCode;
			super.finishActivity(requestCode);
		}
	}

	@Test
	public void theWelcomePageShowsUntilTheFirstReadOfTheFeedEnds() throws Exception {
		// Set after the @Before reset, so that this launch opens the welcome screen.
		AppDetails.firstLoad = true;
		// Holding feed.json keeps the first feed read unfinished while the welcome screen is being
		// checked.
		serveHolding("/feed.json");
		ActivityController<Launcher> app = launch(Launcher.class);
		IntentForResult welcome = shadowOf(app.get()).getNextStartedActivityForResult();
		ActivityController<IssueDetailActivity> reader = Robolectric.buildActivity(IssueDetailActivity.class, welcome.intent).setup();
		assertEquals(raw("initial_phone"), page(reader));
		// Back and up must both be ignored on the welcome screen while the feed is still loading.
		reader.get().onBackPressed();
		shadowOf(reader.get()).clickMenuItem(android.R.id.home);
		assertFalse(reader.get().isFinishing());
		assertEquals(-1, app.get().closed);
		// Releasing the feed lets showGrid run, close the welcome request and clear firstLoad.
		release.countDown();
		waitFor(() -> app.get().closed != -1);
		assertEquals(welcome.requestCode, app.get().closed);
		assertFalse(AppDetails.firstLoad);
		assertEquals(4, grid(app).getCount());
	}

	@Test
	public void tabletsAndKindlesGetTheTabletWelcomeAndKindlesTheirUserAgent() throws Exception {
		// Each case gives the qualifiers, the manufacturer and the expected page. A tablet and a
		// phone-sized Amazon device both get initial_tablet, and a phone-sized Google device gets
		// initial_phone. Only the Amazon case must get a Kindle user agent without "Mobile".
		String[][] cases = { { "sw600dp", "Google", "initial_tablet" }, { "", "Amazon", "initial_tablet" }, { "", "Google", "initial_phone" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0].isEmpty() ? "port" : c[0]);
			ShadowBuild.setManufacturer(c[1]);
			// start() sets isTablet and isKindle from this round's qualifiers and manufacturer.
			// firstLoad is set afterwards, so the reader built from an empty intent shows the
			// welcome page.
			start();
			AppDetails.firstLoad = true;
			ActivityController<IssueDetailActivity> reader = Robolectric.buildActivity(IssueDetailActivity.class, new Intent()).setup();
			assertEquals(c[0] + c[1], raw(c[2]), page(reader));
			String agent = ((WebView) reader.get().findViewById(R.id.issue_detail)).getSettings().getUserAgentString();
			assertEquals(c[1].equals("Amazon"), agent.contains("Kindle") && !agent.contains("Mobile"));
		}
	}

	@Test
	public void anIssueWithoutABackgroundImageGetsNoBackgroundBlock() throws Exception {
		ActivityController<IssueDetailActivity> reader = openIssue(start(), 1);
		// Issue 1 has no bgImage, so the script is followed directly by the iframe, with no
		// background block between them.
		assertTrue(page(reader).contains("var companyId = \"1001\";\n</script>\n\n<iframe"));
	}

	/**
	 * Reads an expected page straight from the app's raw resource folder as UTF-8, so the reader's
	 * page must match the file byte for byte.
	 */
	private static String raw(String name) throws Exception {
		return new String(Files.readAllBytes(new File("src/main/res/raw/" + name + ".html").toPath()), "UTF-8");
	}
}

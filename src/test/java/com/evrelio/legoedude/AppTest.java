/*
 * Base for the app's Robolectric tests. Before each test it resets the shared AppDetails state; it
 * then points the server preference at a stub content server, launches the launcher and pumps the
 * main looper until a condition holds. The server can be the stubs/server folder as a file URI, a
 * temporary copy with some files removed, or a local HTTP server. That server holds one path until
 * the release latch is counted down, which lets a test observe a download part of the way through.
 */
package com.evrelio.legoedude;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evrelio.legoedude.content.AppDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Starts the app against a copy of the stubs/ content server, as its user starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * A file URI of an existing folder ends in "/", so the app can append "feed.json" and the
	 * issue paths to it.
	 */
	protected String server = new File("stubs/server").toURI().toString();
	/**
	 * Counted down by a test to let the request held in serveHolding finish.
	 */
	protected final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void resetApp() {
		// AppDetails is static and survives between tests in the same JVM, so it is reset here.
		// firstLoad false skips the welcome screen, and a null thumbQ makes onCreate build a fresh
		// queue.
		AppDetails.firstLoad = false;
		AppDetails.editMode = false;
		AppDetails.thumbQ = null;
		AppDetails.currentPublication = null;
	}

	protected <T extends IssueListActivity> ActivityController<T> launch(Class<T> launcher) {
		// commit rather than apply, so the URL is stored before onCreate reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(IssueListActivity.PREF_SERVER_URL, server).commit();
		return Robolectric.buildActivity(launcher).setup();
	}

	/** Starts the app and waits for its grid. */
	protected ActivityController<IssueListActivity> start() throws Exception {
		ActivityController<IssueListActivity> app = launch(IssueListActivity.class);
		// The wait ends once the grid exists and either has no adapter or has laid out at least
		// one cell, so both an empty grid and a filled one count as ready.
		waitFor(() -> grid(app) != null && (grid(app).getAdapter() == null || grid(app).getChildCount() > 0));
		return app;
	}

	/** Points the app at a copy of stubs/server without the given files, and returns the copy. */
	protected File serverWithout(String... missing) throws Exception {
		File copy = temp.newFolder();
		Path from = new File("stubs/server").toPath();
		// Files.walk lists each folder before its contents, so every folder is created before any
		// files are copied into it.
		for (Path path : Files.walk(from).toArray(Path[]::new)) {
			Files.copy(path, copy.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		for (String name : missing) {
			new File(copy, name).delete();
		}
		server = copy.toURI().toString();
		return copy;
	}

	/** Serves stubs/server over http on this machine; the answer for the held path waits for release. */
	protected void serveHolding(String held) throws Exception {
		// Port 0 takes any free port, and the URL below is built from the port actually bound.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals(held)) {
				try {
					// Blocks only this request's thread. The cached thread pool set below keeps
					// serving other paths in the meantime.
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			byte[] body = Files.readAllBytes(new File("stubs/server" + exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		server = "http://localhost:" + http.getAddress().getPort() + "/";
	}

	protected static GridView grid(ActivityController<? extends IssueListActivity> app) {
		return (GridView) app.get().findViewById(R.id.grid_view);
	}

	protected static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 1000 rounds of an idle plus a 10 ms sleep come to about ten seconds. On timeout it
		// returns without failing and leaves the test's own asserts to fail.
		for (int i = 0; i < 1000; i++) {
			// Running the queued main-thread messages is what delivers the app's posted work, such
			// as the parsed feed and the download progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
	}
}

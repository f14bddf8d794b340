package com.evrelio.legoedude.helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the issues' thumbnails from the content server, one at a time off the main thread, and
 * has the grid show each one as it arrives.
 */
public class ThumbQueue {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Touched only on the main thread. Entries are never removed, so each issue is tried at most
	 * once per queue, even after a failure.
	 */
	private final HashSet<Issue> queued = new HashSet<Issue>();

	/** Queues the issue's t.jpg, unless it is already waiting or being fetched; main thread only. */
	public void addToQueue(final Issue issue, final String publicationTitle) {
		if (!queued.add(issue)) {
			return;
		}
		worker.execute(new Runnable() {
			public void run() {
				try {
					// The thumbnail lives in the issue's own folder, beside its files.
					fetch(issue.remoteUrl + "t.jpg", new File(issue.localUrl + "t.jpg"));
					// Only a fetched thumbnail updates its cell; a failure leaves the cell as it
					// was.
					mainHandler.post(new Runnable() {
						public void run() {
							AppDetails.issueAdapter.updateCell(issue);
						}
					});
				} catch (IOException e) {
					Log.w("Thumbnail queue", publicationTitle + "/" + issue.title + ": " + e.toString());
				}
			}
		});
	}

	/** Copies the file at url to dest, creating dest's folder; a partial file is removed. */
	public static void fetch(String url, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		// Opened before dest is created, so a failed connection leaves no empty file.
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// The partial file goes before the rethrow; the finally block still closes both
			// streams.
			dest.delete();
			throw e;
		} finally {
			in.close();
			out.close();
		}
	}
}

/*
 * Runs the app by hand under Robolectric: the activity starts with a VIEW intent for the URL in
 * the url system property, the download runs on a private executor, and the files left behind are
 * printed with their sizes.
 */
package com.dortaria.universal;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts MainActivity on -Durl=... and lists its files. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends Robolectric log output to standard output so the download's log lines show in the
		// run.
		ShadowLog.stream = System.out;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		executor.shutdown();
		// The wait result is ignored, so a download still running after 60 seconds is listed as it
		// stands.
		executor.awaitTermination(60, TimeUnit.SECONDS);
		for (File file : activity.getFilesDir().listFiles()) {
			System.out.println(file + ": " + file.length() + " bytes");
		}
	}
}

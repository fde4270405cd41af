/*
 * Downloads one URL into a file under the app's private files directory, skipping the transfer
 * when the server's ETag matches the one saved from the last download. doInBackground tries HTTPS
 * first and on most failures hands the same URL to httpconnection, which repeats the steps over
 * plain HTTP. Both paths send a HEAD request to compare ETags, then a GET that streams into a
 * ".tmp" file. On success they rename that file to the target, store the new ETag in the "cache"
 * preferences and post showRefreshButton to the main thread. The result is null on success or
 * cancellation, otherwise a message string.
 */
package com.dortaria.universal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Takes the URL as its first argument, reports progress as whole percentages and returns a status
 * string.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	public static final FirebaseCrashlytics Crashlytics = FirebaseCrashlytics.getInstance();

	private final Context context;
	private final String file;

	public DownloadTask(Context context, String file) {
		this.context = context;
		// The absolute path doubles as the preferences key for its ETag and as the base of the
		// ".tmp" path.
		this.file = context.getFilesDir() + "/" + file;
	}

	public boolean isConnected() {
		Process ping = null;
		try {
			// One ping whose exit status 0 counts as online; any failure to start it or wait for
			// it yields false, so download errors are only sent to Crashlytics when the device
			// seems reachable.
			ping = Runtime.getRuntime().exec("ping -c 1 google.com");
			return (ping.waitFor() == 0);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {

		InputStream input = null;
		FileOutputStream output = null;
		File tempFile = null;
		HttpsURLConnection connection = null;
		tempFile = new File(file + ".tmp");
		SharedPreferences sp = context.getSharedPreferences("cache",context.MODE_PRIVATE);
		// Null means no ETag has been saved for this path, which later keeps showRefreshButton
		// from showing the button after a first download.
		String etag_db = sp.getString(file,null);

		Log.e("HTTPs Connection:", sUrl[0]);
		try {
			URL url = new URL(sUrl[0]);

			// A plain http URL makes this cast throw, which lands in the catch block and falls
			// back to httpconnection.
			connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Disable compression on older Android versions
				connection.setRequestProperty ("Accept-Encoding", "");
			}

			connection.setRequestMethod("HEAD");
			// Opening and closing the input stream sends the HEAD request so its headers can be
			// read; a fresh connection is then opened for the GET.
			connection.getInputStream().close();

			// Only digits and dots are kept before comparing, so a header W/"5f3a.2" is compared
			// as 53.2, the same form that is stored after a download.
			if(connection.getHeaderField("ETag")!=null && connection.getHeaderField("ETag").replaceAll("[^\\d.]", "").equals(etag_db)) {
				return "Etag match";
			}

			connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			connection.setRequestMethod("GET");

			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Crashlytics.setCustomKey("response_code", connection.getResponseCode());
				Crashlytics.recordException(new Throwable("DownloadTaskException"));
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(file + ".tmp");

			byte data[] = new byte[4096];
			long total = 0;
			int count;

			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					// The partial ".tmp" file left here is deleted by the finally block.
					return null;
				}

				// Progress is the share of bytes read so far, e.g. 2048 of 8192 gives 25; with a
				// length of -1 no progress is published.
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}

			// The target path is touched only after the whole body has been read.
			tempFile.renameTo(new File(file));

			SharedPreferences.Editor editor = sp.edit();
			// Without an ETag header nothing new is stored and the previous value stays.
			if (connection.getHeaderField("ETag") != null)
				editor.putString(file, connection.getHeaderField("ETag").replaceAll("[^\\d.]", ""));
			editor.apply();
			showRefreshButton(etag_db);

		} catch (Exception e) {
			if(tempFile.exists()) {
				tempFile.delete();
			}
			if(isConnected()) {
				Crashlytics.setCustomKey("error_message", e.getLocalizedMessage());
				Crashlytics.setCustomKey("request_url", sUrl[0]);
				Crashlytics.recordException(new Throwable("DownloadTaskException"));
			}
			// A certificate error is returned as is instead of retrying over plain HTTP; every
			// other exception, including the failed cast, falls back to httpconnection.
			if (e.getCause() instanceof CertificateException) {
				return e.toString();
			}
			return httpconnection(sUrl);
		} finally {
			// Deletes the temp file on every exit; after a successful rename it no longer exists.
			if(tempFile.exists()) {
				tempFile.delete();
			}
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	/**
	 * Mirrors doInBackground over plain HTTP and returns its result; here any exception ends as
	 * its message with no further retry.
	 */
	private String httpconnection(String... sUrl) {
		InputStream input = null;
		FileOutputStream output = null;
		File tempFile = null;
		HttpURLConnection connection = null;
		tempFile = new File(file + ".tmp");
		SharedPreferences sp = context.getSharedPreferences("cache",context.MODE_PRIVATE);
		String etag_db = sp.getString(file,null);

		Log.e("HTTP Connection:", sUrl[0]);
		try {
			URL url = new URL(sUrl[0].replaceFirst("^https", "http"));

			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Disable compression on older Android versions
				connection.setRequestProperty ("Accept-Encoding", "");
			}

			connection.setRequestMethod("HEAD");
			connection.getInputStream().close();

			if(connection.getHeaderField("ETag")!=null && connection.getHeaderField("ETag").replaceAll("[^\\d.]", "").equals(etag_db)) {
				return "Etag match";
			}

			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			connection.setRequestMethod("GET");

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Crashlytics.setCustomKey("response_code", connection.getResponseCode());
				Crashlytics.recordException(new Throwable("DownloadTaskException"));
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(file + ".tmp");

			byte data[] = new byte[4096];
			long total = 0;
			int count;

			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					return null;
				}

				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}

			tempFile.renameTo(new File(file));

			SharedPreferences.Editor editor = sp.edit();
			if (connection.getHeaderField("ETag") != null)
				editor.putString(file, connection.getHeaderField("ETag").replaceAll("[^\\d.]", ""));
			editor.apply();

			showRefreshButton(etag_db);

		} catch (Exception e) {
			if(tempFile.exists()) {
				tempFile.delete();
			}
			if(isConnected()) {
				Crashlytics.setCustomKey("error_message", e.getLocalizedMessage());
				Crashlytics.setCustomKey("request_url", sUrl[0]);
				Crashlytics.recordException(new Throwable("DownloadTaskException"));
			}
			return e.toString();
		} finally {
			if(tempFile.exists()) {
				tempFile.delete();
			}
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	/**
	 * Posts to the main thread because it touches views; the button slides in only when an earlier
	 * ETag existed and the button isn't already visible.
	 */
	private void showRefreshButton(String etag_db) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The context must be an Activity, or this cast throws on the main thread.
				Button b = ((Activity) context).findViewById(R.id.refreshButton);
				if(null != b && etag_db != null && b.getVisibility() != View.VISIBLE) {
					final Animation animSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
					b.setVisibility(View.VISIBLE);
					b.startAnimation(animSlideDown);
				}
			}
		});
	}
}

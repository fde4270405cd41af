/*
 * Robolectric tests for DownloadTask against a local MockWebServer, with AsyncTask work moved onto
 * a single-thread executor. Each download takes server responses in pairs, a HEAD answer and then
 * a GET answer, and helpers read back the saved file and the ETag kept in shared preferences. The
 * tests cover a first download, skipping an unchanged ETag, announcing a changed file on the
 * refresh button, falling back from HTTPS to HTTP, a refused certificate, server and client
 * errors, cancellation and the offline check. A null task result means success; failures come back
 * as a message string.
 */
package com.dortaria.universal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.*;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private final MockWebServer server = new MockWebServer();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private MainActivity activity;
	private File file;

	@Before
	public void setUp() {
		// Background work then runs on this executor, so tests can shut it down and await
		// termination to know a started download has ended.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		file = new File(activity.getFilesDir(), "data.bin");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String url(boolean https) throws Exception {
		if (https) {
			HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
			SSLSocketFactory sockets = new HandshakeCertificates.Builder().heldCertificate(certificate)
					.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
			server.useHttps(sockets, false);
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
		}
		// Port 0 lets the system pick a free port on the loopback address.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		return server.url("/data.bin").toString();
	}

	private void serve(String etag, String body) {
		// The header-only answer is consumed by the HEAD request and the body answer by the GET
		// that follows it.
		server.enqueue(new MockResponse().setHeader("ETag", etag));
		server.enqueue(new MockResponse().setHeader("ETag", etag).setBody(body));
	}

	private String download(String url) throws Exception {
		String result = new DownloadTask(activity, "data.bin").execute(url).get(20, TimeUnit.SECONDS);
		// Idling the main looper runs the task's completion work on the UI thread, such as showing
		// the refresh button, before callers assert on it.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private String content() throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private String storedEtag() {
		// ETags are stored in the "cache" preferences under the file's full path.
		return activity.getSharedPreferences("cache", Context.MODE_PRIVATE).getString(file.getPath(), null);
	}

	private void assertNoFile() {
		assertFalse(file.exists());
		// A leftover ".tmp" file would mean an interrupted write was not cleaned up.
		assertFalse(new File(file + ".tmp").exists());
	}

	@Test
	public void startDownloadsTheIntentUrl() throws Exception {
		assertEquals(0, activity.fileList().length);
		serve("\"7\"", "from intent");
		MainActivity started = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url(false)))).setup().get();
		assertEquals(View.GONE, started.findViewById(R.id.refreshButton).getVisibility());
		// Shutdown and termination are awaited here because the intent-started task is not
		// reachable for get().
		executor.shutdown();
		assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
		assertEquals("from intent", content());
	}

	@Test
	public void downloadsOverHttpsThenSkipsTheUnchangedFile() throws Exception {
		serve("\"v1.5-abc\"", "hello");
		String url = url(true);
		assertNull(download(url));
		assertEquals("hello", content());
		// The stored value is not the raw header: "\"v1.5-abc\"" is kept as "1.5".
		assertEquals("1.5", storedEtag());
		assertEquals("HEAD", server.takeRequest().getMethod());
		assertEquals("GET", server.takeRequest().getMethod());

		server.enqueue(new MockResponse().setHeader("ETag", "\"v1.5-abc\""));
		// With an unchanged ETag only the HEAD request is made, so the count stays at 3 and the
		// file keeps its old content.
		assertEquals("Etag match", download(url));
		assertEquals(3, server.getRequestCount());
		assertEquals("hello", content());
	}

	private void assertAnnouncesAnUpdate(boolean https) throws Exception {
		serve("\"1\"", "old");
		String url = url(https);
		assertNull(download(url));
		View button = activity.findViewById(R.id.refreshButton);
		assertEquals(View.GONE, button.getVisibility());

		serve("\"2\"", "new");
		assertNull(download(url));
		assertEquals("new", content());
		assertEquals("2", storedEtag());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(shadowOf(button).getAnimations().get(0) instanceof TranslateAnimation);
	}

	@Test
	public void announcesAnUpdatedFileOverHttps() throws Exception {
		assertAnnouncesAnUpdate(true);
	}

	@Test
	public void announcesAnUpdatedFileOverHttp() throws Exception {
		assertAnnouncesAnUpdate(false);
	}

	@Test
	public void fallsBackToHttpFromHttps() throws Exception {
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		serve("\"4\"", "plain");
		// The first connection is dropped at once, so the HTTPS attempt fails and the next HEAD
		// and GET answers serve the plain HTTP retry.
		String url = url(false).replace("http", "https");
		assertNull(download(url));
		assertEquals("plain", content());
		assertEquals("4", storedEtag());
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		server.enqueue(new MockResponse().setHeader("ETag", "\"4\""));
		assertEquals("Etag match", download(url));
	}

	@Test
	public void keepsToHttpsWhenTheCertificateIsRefused() throws Exception {
		String url = url(true);
		// Restoring the platform default socket factory makes the self-signed server certificate
		// untrusted.
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		assertTrue(download(url).startsWith("javax.net.ssl.SSLHandshakeException"));
		// A refused certificate must return the handshake error and leave this log tag empty.
		assertTrue(ShadowLog.getLogsForTag("HTTP Connection:").isEmpty());
	}

	@Test
	public void reportsAServerError() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setResponseCode(500));
		assertEquals("Server returned HTTP 500 Server Error", download(url(true)));
		assertNoFile();
		// Server errors are recorded in the Crashlytics log with the response code as a key.
		assertTrue(ShadowLog.getLogsForTag("Crashlytics").toString().contains("response_code=500"));
	}

	@Test
	public void failsCleanly() throws Exception {
		// Errors are returned as the exception's toString text.
		assertEquals("java.net.MalformedURLException: no protocol: not a url", download("not a url"));
		server.enqueue(new MockResponse().setResponseCode(404));
		String url = url(false);
		assertTrue(download(url).startsWith("java.io.FileNotFoundException"));
		assertNoFile();
		// Neither a malformed URL nor a 404 is recorded in the Crashlytics log.
		assertEquals("[]", ShadowLog.getLogsForTag("Crashlytics").toString());
	}

	@Test
	public void cancelLeavesNoFile() throws Exception {
		server.enqueue(new MockResponse());
		// 200000 bytes sent 4096 at a time every 100 ms take about 4.9 seconds, so the cancel
		// lands mid-body.
		server.enqueue(new MockResponse().setBody(new String(new char[200000]))
				.throttleBody(4096, 100, TimeUnit.MILLISECONDS));
		DownloadTask task = new DownloadTask(activity, "data.bin");
		task.execute(url(false));
		// Waiting for both requests makes sure the GET has started before cancelling.
		server.takeRequest();
		server.takeRequest();
		task.cancel(false);
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		assertNoFile();
	}

	@Test
	public void isNotConnectedOffline() {
		// The test environment sets up no active network, so the task must report that it is not
		// connected.
		assertFalse(new DownloadTask(activity, "data.bin").isConnected());
	}
}

/*
 * Unit tests for DownloadManagerPlugin on Robolectric. Each test builds a plugin on a new activity
 * and application and drives Robolectric's shadow download manager by hand. It then checks what
 * the plugin reports through return values, log lines under the tag Easy Bg Downloader, Unity
 * messages logged under the tag Unity, registered receivers and posted notifications. setUp calls
 * initEBD and tearDown calls pauseEBD, so each test starts with polling running and receivers
 * registered.
 */
package nl.norrato.downloadmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerPluginTest
{
	private static final String URL = "http://localhost/files/data.zip";
	private static final String URL2 = "http://localhost/files/movie.mp4";
	private static final String DEST = "file:///sdcard/data.zip";
	/**
	 * The exact message expected once URL completes: game object name and method onCompleteDL,
	 * then the URL and its destination joined by a comma.
	 */
	private static final String COMPLETED = "Downloader.onCompleteDL: " + URL + "," + DEST;

	private Application _app;
	private ShadowDownloadManager _dm;
	private DownloadManagerPlugin _plugin;

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		_app = RuntimeEnvironment.getApplication();
		// A game built for Android 14, run with robolectric.validateReceiverExportFlags
		_app.getApplicationInfo().targetSdkVersion = 34;
		_dm = shadowOf((DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE));
		// The completion test shows that true as the second argument allows background
		// notifications and false suppresses them.
		_plugin = new DownloadManagerPlugin("Downloader", true, false);
		_plugin.initEBD();
	}

	@After
	public void tearDown()
	{
		_plugin.pauseEBD();
	}

	private long start(String url)
	{
		_plugin.startDL(url, DEST, "Data");
		// A fresh EBDTaskIDManager reads back the id the plugin recorded for the URL, and
		// newInstanceFindsEarlierDownload relies on that record being found by a second plugin
		// instance.
		return new EBDTaskIDManager().getId(url);
	}

	private ShadowDownloadManager.ShadowRequest request(long id)
	{
		return shadowOf(_dm.getRequest(id));
	}

	private void broadcast(Intent intent)
	{
		_app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the plugin's receivers
		// before the test checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void complete(long id)
	{
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	private List<String> sent()
	{
		List<String> messages = new ArrayList<String>();
		// UnitySendMessage logs under the tag Unity, so this list holds every message sent to the
		// game.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Easy Bg Downloader"))
		{
			if (message.equals(item.msg))
			{
				return true;
			}
		}
		return false;
	}

	private void assertReceivers(boolean registered)
	{
		assertEquals(registered, shadowOf(_app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
		assertEquals(registered, shadowOf(_app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)));
	}

	private void setForeground(boolean foreground)
	{
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = _app.getPackageName();
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) _app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	private int notifications()
	{
		return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void initStartsPollingAndRegistersReceivers()
	{
		assertTrue(logged("Start Update"));
		assertReceivers(true);
	}

	@Test
	public void terminateStopsPollingAndUnregistersReceivers()
	{
		long id = start(URL);
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		_plugin.terminateEBD();

		assertTrue(logged("Stop Update"));
		assertReceivers(false);
		// With the receivers unregistered, a completion broadcast for a successful download must
		// send nothing.
		complete(id);
		assertTrue(sent().isEmpty());
	}

	@Test
	public void pauseAndResumeOnlyStopAndStartPolling()
	{
		_plugin.pauseEBD();
		assertTrue(logged("Stop Update"));
		ShadowLog.clear();
		_plugin.resumeEBD();
		assertTrue(logged("Start Update"));
		assertReceivers(true);
	}

	@Test
	public void startEnqueuesRequestAndRecordsIt()
	{
		long id = start(URL);

		ShadowDownloadManager.ShadowRequest request = request(id);
		assertEquals(URL, request.getUri().toString());
		assertEquals(DEST, request.getDestination().toString());
		assertEquals("Data", request.getTitle());
		// The request must allow both Wi-Fi and mobile networks, notify on completion, stay out of
		// the downloads UI and carry the type MimeType gives for .zip.
		assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, request.getAllowedNetworkTypes());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
		assertFalse(request.getVisibleInDownloadsUi());
		assertEquals("application/zip", request.getMimeType());
		assertEquals(DEST, new EBDTaskIDManager().getDestPathByURL(URL));
		assertEquals(URL, new EBDTaskIDManager().getURLById(id));
	}

	@Test
	public void startSetsNoTypeForUnknownExtension()
	{
		assertNull(request(start("http://localhost/files/level.unity3d")).getMimeType());
	}

	@Test
	public void stopRemovesDownloadAndRecord()
	{
		long id = start(URL);
		// Stopping a URL with no record must leave the existing request in place.
		_plugin.stopDL("http://localhost/unknown.zip");
		assertEquals(1, _dm.getRequestCount());

		_plugin.stopDL(URL);
		assertEquals(0, _dm.getRequestCount());
		assertEquals(-1, new EBDTaskIDManager().getId(URL));
		assertNull(new EBDTaskIDManager().getURLById(id));
	}

	@Test
	public void statusMapsEveryDownloadManagerStatus()
	{
		long id = start(URL);
		// Each pair is a DownloadManager status and the code getStatus must return for it; -100
		// covers URLs with no record.
		int[][] mapping = {
				{DownloadManager.STATUS_PENDING, 10},
				{DownloadManager.STATUS_RUNNING, 20},
				{DownloadManager.STATUS_PAUSED, 30},
				{DownloadManager.STATUS_FAILED, 40}};
		for (int[] pair : mapping)
		{
			request(id).setStatus(pair[0]);
			assertEquals(pair[1], _plugin.getStatus(URL));
		}
		assertEquals(-100, _plugin.getStatus("http://localhost/unknown.zip"));

		// Success has no code of its own: getStatus returns -100 and sends the completion message
		// once, as the list shows.
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(-100, _plugin.getStatus(URL));
		assertEquals(Collections.singletonList(COMPLETED), sent());
	}

	@Test
	public void statusOfDownloadGoneFromDownloadManager()
	{
		long id = start(URL);
		((DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
		assertEquals(-100, _plugin.getStatus(URL));
	}

	@Test
	public void progressIsFractionOfLongByteCounts() throws InterruptedException
	{
		long id = start(URL);
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		request(id).setBytesSoFar(1610612736L);
		// 3221225472 (3 GiB) is past int range while 1610612736 (1.5 GiB) is not, and the test
		// expects 0.5 from the pair.
		request(id).setTotalSize(3221225472L);
		// Progress is read once, the test waits, and only the second reading is asserted, so the
		// counts set just before have time to show.
		_plugin.getProgress(URL);
		Thread.sleep(600);
		assertEquals(0.5f, _plugin.getProgress(URL), 0.0001f);

		// With the total unknown (-1), the expected value stays at the last fraction, 0.5.
		request(id).setTotalSize(-1);
		request(id).setBytesSoFar(10);
		Thread.sleep(600);
		assertEquals(0.5f, _plugin.getProgress(URL), 0.0001f);
		assertEquals(0.0f, _plugin.getProgress("http://localhost/unknown.zip"), 0.0f);
	}

	@Test
	public void completionIsSentOnceAndOnlyOnSuccess()
	{
		long failed = start(URL2);
		request(failed).setStatus(DownloadManager.STATUS_FAILED);
		// A completion broadcast for a failed download must send no message.
		complete(failed);
		assertTrue(sent().isEmpty());

		long id = start(URL);
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(id);
		// A second broadcast for the same id must not repeat the message.
		complete(id);
		assertEquals(-100, _plugin.getStatus(URL));
		assertEquals(Collections.singletonList(COMPLETED), sent());
	}

	@Test
	public void completionNotifiesOnlyWhenEnabledAndInBackground()
	{
		// Three successful completions follow: foreground with notifications allowed, background
		// with them suppressed, and background with them allowed. Only the last posts a
		// notification, on an existing channel and with a small icon, while all three send the
		// completion message.
		request(start(URL)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		setForeground(true);
		_plugin.getStatus(URL);
		assertEquals(0, notifications());

		request(start(URL)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		setForeground(false);
		new DownloadManagerPlugin("Downloader", false, false).getStatus(URL);
		assertEquals(0, notifications());

		request(start(URL)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		_plugin.getStatus(URL);
		assertEquals(1, notifications());
		NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		assertNotNull(notification.getSmallIcon());
		assertEquals(3, sent().size());
	}

	@Test
	public void notificationTapReportsTappedUrl()
	{
		start(URL);
		// Two downloads exist, so the clicked id must be matched to URL2 rather than to any
		// recorded download.
		long id = start(URL2);
		broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id}));
		assertEquals(Collections.singletonList("Downloader.OnClickDownloadStatus: Download task <URL : " + URL2 + "> is clicked."), sent());
	}

	@Test
	public void newInstanceFindsEarlierDownload()
	{
		long id = start(URL);
		request(id).setStatus(DownloadManager.STATUS_RUNNING);

		// A second plugin instance finds the running download through the recorded id and still
		// sends the completion message.
		DownloadManagerPlugin restarted = new DownloadManagerPlugin("Downloader", true, false);
		assertEquals(20, restarted.getStatus(URL));
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		restarted.getStatus(URL);
		assertEquals(Collections.singletonList(COMPLETED), sent());
	}

	@Test
	public void mimeTypeTakesTextAfterLastDot()
	{
		// Only the text after the last dot counts, matched without regard to case; no dot or an
		// unlisted extension gives null.
		assertEquals("application/zip", MimeType.getType("http://localhost/a.png.zip"));
		assertEquals("image/png", MimeType.getType("http://localhost/A.PNG"));
		assertNull(MimeType.getType("http://localhost/file"));
		assertNull(MimeType.getType("http://localhost/level.unity3d"));
	}

	@Test
	public void callTestsShowToasts()
	{
		_plugin.callTest();
		// Each call is followed by idling the main looper before the latest toast text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Toast", ShadowToast.getTextOfLatestToast());
		DownloadManagerPlugin.callStaticTest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Static test", ShadowToast.getTextOfLatestToast());
	}
}

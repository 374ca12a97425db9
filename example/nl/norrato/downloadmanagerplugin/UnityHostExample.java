/*
 * Plays the part of a Unity game against the download plug-in on Robolectric's simulated device.
 * It starts two downloads, moves their request states by hand on the shadow download manager, and
 * sends the system's completion and notification-click broadcasts, printing status, progress and
 * notification counts along the way. Each plugin call reads what earlier steps set, so initEBD
 * comes first and terminateEBD last.
 */
package nl.norrato.downloadmanagerplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The start: plays a Unity game's part, with Robolectric as the device. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void playGame() throws InterruptedException
	{
		// Unity's activity, and its log on standard output
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager device = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

		DownloadManagerPlugin plugin = new DownloadManagerPlugin("Downloader", true, false);
		plugin.initEBD();
		String first = "http://localhost/assets/level1.zip";
		String second = "http://localhost/assets/intro.mp4";
		plugin.startDL(first, "file:///sdcard/level1.zip", "Level 1");
		plugin.startDL(second, "file:///sdcard/intro.mp4", "Intro movie");
		// The device queues both
		EBDTaskIDManager records = new EBDTaskIDManager();
		// A fresh EBDTaskIDManager returns the download id the plugin recorded for each URL, and
		// the shadow download manager holds the request under that id.
		ShadowDownloadManager.ShadowRequest firstRequest = shadowOf(device.getRequest(records.getId(first)));
		ShadowDownloadManager.ShadowRequest secondRequest = shadowOf(device.getRequest(records.getId(second)));
		firstRequest.setStatus(DownloadManager.STATUS_PENDING);
		secondRequest.setStatus(DownloadManager.STATUS_PENDING);
		System.out.println("status " + first + ": " + plugin.getStatus(first));
		System.out.println("status " + second + ": " + plugin.getStatus(second));

		// The first runs at 3 MiB of 12 MiB
		firstRequest.setStatus(DownloadManager.STATUS_RUNNING);
		// 3L << 20 is 3 × 1,048,576 = 3,145,728 bytes and 12L << 20 is 12,582,912, so the fraction
		// to expect is 0.25.
		firstRequest.setBytesSoFar(3L << 20);
		firstRequest.setTotalSize(12L << 20);
		// Progress is read once, then again after a pause, as the test suite does before checking
		// a fraction; only the second reading is printed.
		plugin.getProgress(first);
		Thread.sleep(500);
		System.out.println("progress " + first + ": " + plugin.getProgress(first));

		// The game goes to the background; the first finishes
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		// IMPORTANCE_CACHED marks the process as not in the foreground. The test suite expects a
		// completion to post a notification only then, and only for a plugin built with true as
		// its second argument.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		firstRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, firstRequest.getId()));
		// The player taps the second's notification
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {secondRequest.getId()}));
		// Robolectric delivers both broadcasts on the main looper, so their receivers run only
		// once it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		// Per the test suite, stopDL removes the request and its record, and a completed download
		// reports -100, so both statuses below print -100.
		plugin.stopDL(second);
		System.out.println("status " + first + ": " + plugin.getStatus(first));
		System.out.println("status " + second + ": " + plugin.getStatus(second));
		System.out.println("notifications posted: " + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		plugin.terminateEBD();
	}
}

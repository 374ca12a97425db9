/*
 * Bridges Unity to Android's DownloadManager. startDL enqueues a request and records its id, URL
 * and destination in EBDTaskIDManager, and stopDL, getStatus and getProgress find that id again by
 * URL. Completion reaches the Unity game object through UnitySendMessage, either from the
 * ACTION_DOWNLOAD_COMPLETE receiver or when getStatus sees a successful download; onComplete
 * clears the record, so each task is reported once. initEBD starts the DownloadProgress timer and
 * registers both receivers, and terminateEBD undoes both, while pauseEBD and resumeEBD touch only
 * the timer. A local notification goes with a completion only when notifications are enabled and
 * the app is not in the foreground.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Every message this instance sends goes to the game object named at construction, including those
 * sent from its receivers.
 */
public class DownloadManagerPlugin
{
	// Constant values
	private static final String ON_COMPLETE_RECEIVER_NAME        = "onCompleteDL";
	/**
	 * Method names on the Unity game object that UnitySendMessage calls: one receives
	 * "url,destination" on completion, the other a text line when a download notification is
	 * tapped.
	 */
	private static final String ON_CLICK_STATUS_RECEIVER_NAME    = "OnClickDownloadStatus";
	/**
	 * Channel id for the completion notification on Android 8 and later; getNotification creates
	 * the channel under this id each time it builds one.
	 */
	private static final String NOTIFICATION_CHANNEL_ID          = "ebd_download_complete";
	//
	private static final int UNITY_STATUS_NOT_IN_QUEUE = -100;
	/**
	 * Codes getStatus returns to Unity in place of DownloadManager's status constants; -100 covers
	 * an untracked URL, a download the system no longer lists and a finished one, since finishing
	 * clears the record.
	 */
	private static final int UNITY_STATUS_IN_QUEUE = 0;
	private static final int UNITY_STATUS_PENDING = 10;
	private static final int UNITY_STATUS_RUNNING = 20;
	private static final int UNITY_STATUS_PAUSED = 30;
	private static final int UNITY_STATUS_FAILED = 40;
	
	// GameObject name which has receiver
	private String _gameObjName        = null;
	// Enable local notification
	private boolean _notificationEnabled  = true;
	// Enable cache
	private boolean _cacheEnabled = false;
	
	// Download Progress
	DownloadProgress _dProgress = null;
	
	// ID Manager
	EBDTaskIDManager _ebdIdManager = null;

	// receiver
	BroadcastReceiver _completeReceiver     = null;
	/**
	 * Kept so unsetEventReceiver can unregister the same instances setEventReceiver registered;
	 * both stay null until initEBD.
	 */
	BroadcastReceiver _statusClickReceiver  = null;
	
	/**
	 * Only stores settings and builds the helpers; no receiver or timer runs until initEBD, and
	 * nothing here touches UnityPlayer.currentActivity.
	 */
	public DownloadManagerPlugin(String gameObjName, boolean enableNotification, boolean enableCache)
	{
		// Initialize
		_gameObjName       = gameObjName;
		_notificationEnabled = enableNotification;
		_cacheEnabled      = enableCache;
			
		_dProgress = new DownloadProgress();
		_ebdIdManager = new EBDTaskIDManager();
	}
	
	// Init DownloadManagerPlugin
	public void initEBD()
	{
		/// ----- 起動時処理 -----
		// ダウンロードの進捗取得用に別スレッドでタスクの更新処理
		startUpdateTask();
		// 各イベントのレシーバを設定
		setEventReceiver();
	}
	
	// Terminate DownloadManagerPlugin
	public void terminateEBD()
	{
		// Stops the polling timer; the next getProgress or resumeEBD starts a fresh one.
		stopUpdateTask();	
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so terminateEBD is meant to run once for each initEBD.
		unsetEventReceiver();
	}
	
	/**
	 * Restarts only the progress timer and does nothing if it is already running.
	 */
	public void resumeEBD()
	{
		startUpdateTask();
	}

	/**
	 * Stops only the progress timer; the receivers stay registered, so completions during a pause
	 * still reach Unity.
	 */
	public void pauseEBD()
	{
		stopUpdateTask();
	}

	/**
	 * Every Android service lookup in this class goes through UnityPlayer.currentActivity, so it
	 * must be set before any call except the constructor.
	 */
	private static Activity getUnityActivity()
	{
		return UnityPlayer.currentActivity;
	}

	private static Context getContext()
	{
		return getUnityActivity().getApplicationContext();
	}

	private static DownloadManager getDownloadManager()
	{
		return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Filtering by one id gives a cursor with zero or one row; each caller moves to the first row
	 * and closes the cursor itself.
	 */
	private static Cursor getDownloadCursor(long id)
	{
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		return getDownloadManager().query(query);
	}

	/**
	 * url and destination are parsed as URIs; the same url string later serves as the key for
	 * stopDL, getStatus and getProgress, and destination is what onComplete reports back.
	 */
	public void startDL(String url, String destination, String description)
	{
		// Android DownloadManagerを取得
		DownloadManager dlManager = getDownloadManager();
		//
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
		// Set destination uri
		req.setDestinationUri(Uri.parse(destination));
		// Set Download manager title, description
		req.setTitle(description);
		// Allows both Wi-Fi and mobile networks.
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		// 通知バーに表示
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
  		// Downloadアプリ にダウンロードの情報を表示しない
		req.setVisibleInDownloadsUi(false);
		
		//ファイルタイプの取得
		String type = MimeType.getType(url);
		// getType yields null when the URL's file name has no extension or the extension is
		// unknown; no MIME type is set then, and the download manager decides it.
		if (null != type)
		{
			req.setMimeType(type);
		}
		
		// The returned id is stored under the url; starting the same url again replaces the stored
		// id, so later lookups by that url reach only the newest download.
		long downloadId = dlManager.enqueue(req);
		
		// IDの取得とIDManagerへセット
		_ebdIdManager.setTaskInfo(downloadId, url, destination);
	}

	/**
	 * remove cancels the download and deletes its system entry; a url with no stored id is
	 * ignored.
	 */
	public void stopDL(String sourcePath)
	{
		// URLに関連するIDを取得
		long downloadId = _ebdIdManager.getId(sourcePath);
		if (-1 != downloadId)
		{
			getDownloadManager().remove(downloadId);

			// QueueからIDの情報を削除
			_ebdIdManager.removeTaskInfo(sourcePath);
		}
	}

	public int getStatus(String sourcePath)
	{
		// Get Task ID
		long downloadId = _ebdIdManager.getId(sourcePath);
		// An unknown url returns before any query, so no cursor is opened.
		if (-1 == downloadId)
		{
			return UNITY_STATUS_NOT_IN_QUEUE;
		}

		Cursor cursor = getDownloadCursor(downloadId);

		//カーソル解析不可時
		if (!cursor.moveToFirst())
		{
			// No row means the system no longer lists this id; the stored record is left in place.
			cursor.close();
			return UNITY_STATUS_NOT_IN_QUEUE;
		}

		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		switch (status)
		{
			case DownloadManager.STATUS_FAILED :
			{
				status = UNITY_STATUS_FAILED;
				break;
			}
			case DownloadManager.STATUS_PAUSED :
			{
				status = UNITY_STATUS_PAUSED;
				break;
			}
			case DownloadManager.STATUS_PENDING:
			{
				status = UNITY_STATUS_PENDING;
				break;
			}
			case DownloadManager.STATUS_RUNNING:
			{
				status = UNITY_STATUS_RUNNING;
				break;
			}
			// Covers downloads whose broadcast was not handled, such as one that finished while
			// the receivers were unregistered; once onComplete clears the record, a later
			// getStatus for this url returns -100 at the id check.
			case DownloadManager.STATUS_SUCCESSFUL:
			{
				// 完了時処理でタスク情報を削除するためキュー外として返す
				onComplete(downloadId);
				status = UNITY_STATUS_NOT_IN_QUEUE;
				break;
			}
			// Any other status value is returned unchanged.
			default :
				break;
		}

		cursor.close();
		return status;
	}

	/**
	 * Unknown URLs give 0 without touching the timer; otherwise the value is the shared timer
	 * task's, which follows this id from its next tick, up to 200 ms after switching from another
	 * id.
	 */
	public float getProgress(String sourcePath)
	{
		// URLに関連するIDを取得
		long id = _ebdIdManager.getId(sourcePath);
		
		return (-1 != id) ? _dProgress.getProgress(id) : 0.0f;
	}

	// ダウンロード完了時処理
	private synchronized void onComplete(long downloadId)
	{
		// URLを取得
		String url = _ebdIdManager.getURLById(downloadId);
		// 保存先パスを取得
		String destinationPath = _ebdIdManager.getDestPath(downloadId);
		// Both the broadcast receiver (main thread) and getStatus (Unity's thread) call this, one at a
		// time. The first call removes the task info, so later calls find no URL and send nothing;
		// completion is reported at most once per task.
		if ((null != url) && (null != destinationPath))
		{
			// IDManagerから情報を削除
			_ebdIdManager.removeTaskInfo(url);

			String message = url + "," + destinationPath;

			// The notification is tried before Unity is told; presentLocalNotification returns
			// early by itself when disabled or in the foreground.
			presentLocalNotification();
			UnityPlayer.UnitySendMessage(_gameObjName, ON_COMPLETE_RECEIVER_NAME, message);
		}
	}

	private void onClickStatus(Intent intent)
	{
		// The tapped download's id is the first of EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS. A missing
		// extra gives id 0. An unknown id makes url null, and the message then contains "null".
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		long[] clickedIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
		if ((null != clickedIds) && (0 < clickedIds.length))
		{
			downloadId = clickedIds[0];
		}
		String url = _ebdIdManager.getURLById(downloadId);
		String message = "Download task <URL : " + url + "> is clicked.";
		UnityPlayer.UnitySendMessage(_gameObjName, ON_CLICK_STATUS_RECEIVER_NAME, message);
	}

	private void onFailed(long downloadId)
	{
		// TODO : 失敗時の通知
		Log.i("Easy Bg Downloader", "On Error");
	}

	private void setEventReceiver()
	{
		setCompleteReceiver();
		setStatusClickReceiver();
	}

	// Downloadの完了時通知イベントのレシーバ設定
	private void setCompleteReceiver()
	{
		 // The status is read again because the broadcast alone does not show that the download
		 // succeeded; only STATUS_SUCCESSFUL reaches onComplete.
		 _completeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context receiveContext, Intent intent)
			{
				String action = intent.getAction();

				if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
				{
					return;
				}

				// ID取得
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Cursor cursor = getDownloadCursor(downloadId);
				// A missing extra gives id 0, which matches no row; a completed download not
				// started through startDL has no stored URL, so onComplete sends nothing for it.
				if (cursor.moveToFirst())
				{
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (DownloadManager.STATUS_SUCCESSFUL == status)
					{
						// 完了時処理（URL →unity通知等)
						onComplete(downloadId);
					}
				}
				
				cursor.close();
			}
		};

		// Registered on the application context, not the activity, so terminateEBD must unregister
		// it. The download provider is another app, so from Android 13 the receiver is marked
		// exported, as it was by default before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
		}
		else
		{
			getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	// Downloadステータスをタップ時のイベント設定
	private void setStatusClickReceiver()
	{
		 // Forwards taps on the system download notification to onClickStatus, and is registered
		 // the same way as the completion receiver.
		 _statusClickReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context receiveContext, Intent intent)
			{
				String action = intent.getAction();

				if (!DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
				{
					return;
				}

				onClickStatus(intent);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED), Context.RECEIVER_EXPORTED);
		}
		else
		{
			getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		}
	}
	
	private void unsetEventReceiver()
	{
		unsetCompleteReceiver();
		unsetStatusClickReceiver();
	}

	private void unsetCompleteReceiver()
	{
		// The null check covers terminateEBD called without a prior initEBD.
		if (null != _completeReceiver)
			getContext().unregisterReceiver(_completeReceiver);
	}

	private void unsetStatusClickReceiver()
	{
		if (null != _statusClickReceiver)
			getContext().unregisterReceiver(_statusClickReceiver);
	}
	
	private void startUpdateTask()
	{
		_dProgress.startUpdateTask();
	}

	private void stopUpdateTask()
	{
		_dProgress.stopUpdateTask();
	}

	// ローカル通知作成・通知
	private void presentLocalNotification()
	{
		if (_notificationEnabled == false)
		{
			return;
		}
		
		//アプリが前面に来ている状態なら何もしない
		if (isAppForeground() == true)
		{
			return;
		}
		
		Intent intent = getUnityActivity().getIntent();
		// Tapping the notification starts the activity with its current intent;
		// FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0, and Android 12 needs
		// FLAG_IMMUTABLE or FLAG_MUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
		NotificationManager notificationManager = 
                (NotificationManager)getUnityActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	
		// Title and text are fixed strings; notify uses id 0, so each completion notification
		// replaces the previous one instead of stacking.
		String title = "Title";
		String message = "Message";
        //通知の作成
        Notification notification = getNotification(pendingIntent, title, message);
        //ローカル通知の送信
        notificationManager.notify(0, notification);	
	}
	
	//notificationの作成
	private Notification getNotification(PendingIntent intent, String title, String message)
	{
		Notification.Builder b = new Notification.Builder(getContext());
		// From Android 8 a notification needs a channel, or the system drops it. Creating an
		// existing channel again changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
			b.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		b.setContentIntent(intent);
		b.setTicker("Ticker");
		// getIdentifier returns 0 when no drawable named "icon" exists; the system's download icon
		// is then used, as a notification without a small icon is refused.
		int smallIconId = getContext().getResources().getIdentifier("icon", "drawable", getContext().getPackageName());
        if(smallIconId == 0){
        	smallIconId = android.R.drawable.stat_sys_download_done;
        }
        b.setSmallIcon(smallIconId);
		
		b.setContentTitle(title);
		b.setContentText(message);
		
		b.setWhen(System.currentTimeMillis());
		// DEFAULT_ALL turns on the default sound, vibration and lights; auto-cancel removes the
		// notification once it is tapped.
		b.setDefaults(Notification.DEFAULT_ALL);
		b.setAutoCancel(true);

		return b.build();
	}

	//app が前面に来ているかどうか
	private boolean isAppForeground()
	{
		ActivityManager am = (ActivityManager) getUnityActivity().getSystemService(Context.ACTIVITY_SERVICE);

		// True only when a process named exactly as the package has IMPORTANCE_FOREGROUND;
		// processes with a ':' suffix never match, and any other importance counts as background.
		for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses())
		{
			if (appProcess.processName.equals(getContext().getPackageName())
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void callTest()
	{
		Log.d("Easy Bg Downloader", "Call Test");
		final Activity activity = UnityPlayer.currentActivity;
		// Toast needs a thread with a Looper, and Unity calls arrive on Unity's own thread, so the
		// toast is posted to the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Static counterpart that needs no plugin instance, only UnityPlayer.currentActivity.
	 */
	static public void callStaticTest()
	{
		Log.d("Easy Bg Downloader", "Call Static Test");
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, "Call Static test", Toast.LENGTH_SHORT).show();
			}
		});						
	}	
}

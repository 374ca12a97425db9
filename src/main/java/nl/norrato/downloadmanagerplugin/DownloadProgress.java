/*
 * Polls download progress on a daemon Timer every 200 ms through one ProgressUpdateTimerTask,
 * which follows a single id at a time. getProgress starts the timer when needed, points the task
 * at the requested id and returns its last computed value. stopUpdateTask drops the task as well
 * as the timer, because a cancelled TimerTask cannot be scheduled again, so startUpdateTask then
 * builds a fresh one with no id.
 */
package nl.norrato.downloadmanagerplugin;

import android.util.Log;

import java.util.Timer;

public class DownloadProgress
{
	// ステータス更新インターバル[msec]
	private static final long UPDATE_INTERVAL_MSEC = 200L;

	// タイマー
	private Timer _timer = null;
	// タイマータスク
	private ProgressUpdateTimerTask _updateTimerTask = null;
	
	public DownloadProgress()
	{
		_updateTimerTask = new ProgressUpdateTimerTask();
	}

	public float getProgress(long taskID)
	{
		startUpdateTask();

		if (-1 == taskID)
		{
			return 0.0f;
		}
		
		// 更新対象のタスクを切り替え
		if (_updateTimerTask._taskId != taskID)
		{
			_updateTimerTask._taskId = taskID;
		}
		return _updateTimerTask._progress;
	}
	
	// ステータス更新タスク開始
	public void startUpdateTask()
	{
		if (null == _timer)
		{
			if (null == _updateTimerTask)
			{
				_updateTimerTask = new ProgressUpdateTimerTask();
			}

			_timer = new Timer(true);
			_timer.schedule(_updateTimerTask, 0, UPDATE_INTERVAL_MSEC);
			
			Log.d("Easy Bg Downloader", "Start Update");
		}
	}

	// タスク停止
	public void stopUpdateTask()
	{
		if (null != _timer)
		{
			_timer.cancel();
			_timer = null;
		}

		if (null != _updateTimerTask)
		{
			_updateTimerTask = null;
		}
		
		Log.d("Easy Bg Downloader", "Stop Update");
	}
}

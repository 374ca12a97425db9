package nl.norrato.downloadmanagerplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.unity3d.player.UnityPlayer;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, while DownloadProgress reads _progress and sets _taskId from other
 * threads; both are volatile, so each side sees the other's writes.
 */
class ProgressUpdateTimerTask extends TimerTask
{
	// 進捗
	public volatile float _progress = 0.0f;
	// Task ID
	public volatile long _taskId = -1;
	// DownloadManager
	private DownloadManager _downloadManager = null;
	
	public ProgressUpdateTimerTask()
	{
		_progress = 0.0f;
		_taskId = -1;
	}

	// 割り込み処理
	public void run()
	{
		// -1 means no download is selected, and the task idles.
		if (-1 != _taskId)
		{
			updateProgress(_taskId);
		}
	}
	
	// IDから進捗率の更新
	private void updateProgress(long id)
	{
		// ダウンロード進捗・ステータスの取得
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = getCachedDownloadManager().query(query);

		int bytesDLIndex = 0;
		int bytesTotalIndex = 0;
		long bytesDL = 0;
		long bytesTotal = 0;
		
		// An unknown id gives an empty cursor and leaves _progress unchanged.
		if (cursor.moveToFirst())
		{
			bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			bytesDLIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

			// The total is -1 until the size is known; _progress then keeps its last value.
			bytesTotal = cursor.getLong(bytesTotalIndex);
			bytesDL = cursor.getLong(bytesDLIndex);

			// サイズが取得できる場合のみ計算
			if (-1 != bytesTotal)
			{
				// Fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25.
				_progress = (float) bytesDL / bytesTotal;
			}
		}
		
		cursor.close();
	}
	
	// DownloadManagerの取得・保存
	private DownloadManager getCachedDownloadManager()
	{
		if (null == _downloadManager)
		{
			_downloadManager = (DownloadManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		}

		return _downloadManager;
	}
}

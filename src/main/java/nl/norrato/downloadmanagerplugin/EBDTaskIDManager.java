/*
 * Stores, for each download the plugin starts, its system id keyed by URL and its destination
 * keyed by id, so the plugin can go from URL to id to destination and, on completion, from id back
 * to URL. Every method that takes a URL first passes it through Uri.parse(...).toString(), so
 * writes, reads and removals use the same key form. The preference files keep records across
 * process restarts, so a completion seen after a restart still finds its URL. removeTaskInfo is
 * the only public method that deletes, clearing both maps and both files.
 */
package nl.norrato.downloadmanagerplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Two maps, URL to id and id to destination, each mirrored in its own SharedPreferences file.
 * Writes go to both; a memory miss is filled from the file. Unity's thread and the main thread
 * both call it, so its public methods are synchronized.
 */
public class EBDTaskIDManager
{
	/**
	 * The first file maps URL string to long id; the second maps the id, written as a decimal
	 * string, to the destination path.
	 */
	private static final String EBD_TASK_ID_SHARED_PREF = "ebd_task_id_shared_pref";
	private static final String EBD_DEST_PATH_SHARED_PREF = "ebd_dest_path_shared_pref";

	// Object Map
	private HashMap<String, Long> _idMap = new HashMap<String, Long>();
	private HashMap<Long, String> _destPathMap = new HashMap<Long, String>();

	
	/**
	 * Overwrites any earlier entries for the same URL or id; reusing a URL points it at the new id
	 * while the old id's path stays stored.
	 */
	public synchronized void setTaskInfo(long taskID, String url, String destPath)
	{
		setId(url, taskID);
		setDestPath(taskID, destPath);
	}
	
	/**
	 * The id is looked up first, possibly from the file, because the path entry is keyed by id; an
	 * unknown URL changes nothing.
	 */
	public synchronized void removeTaskInfo(String url)
	{
		long taskID = getId(url);
		if (-1 != taskID)
		{
			// IDを削除
			removeId(url);
			
			// 保存先パスを削除
			removeDestPath(taskID);
		}
	}
	
	/**
	 * A memory hit is found by a linear scan, since the map is keyed by URL. On a miss the file is
	 * scanned instead, and unlike getId the result is not copied into memory, so each later miss
	 * scans the file again; null means no URL has this id.
	 */
	public synchronized String getURLById(long id)
	{
		String url = null;

		// メモリからURLを取得
		if (_idMap.containsValue(id))
		{
			for (Map.Entry<String, Long> entry : _idMap.entrySet())
			{
				// Idが一致したらKeyを返す.
				if (id == entry.getValue())
				{
					url = entry.getKey();
					break;
				}
			}

		}
		else
		{
			// SharedPrefからURLを取得
			url = getURLByIdFromSp(id);
		}

		return url;
	}
	
	/**
	 * Returns null when the URL has no id or the id has no stored path.
	 */
	public synchronized String getDestPathByURL(String url)
	{
		String destPath = null;

		long idValue = getId(url);
		if (-1 != idValue)
		{
			destPath = getDestPath(idValue);
		}

		return destPath;
	}
	
	// URLに関連するIDを取得
	public synchronized long getId(String decodedURL)
	{
		// Get ID
		long sourceId = -1;

		// Returns -1 when neither memory nor file holds the URL; a file hit is copied into memory
		// through setId, which also writes the same value back to the file.
		String escapedURL = Uri.parse(decodedURL).toString();

		// 辞書から対象のidの取得
		if (_idMap.containsKey(escapedURL))
		{
			// 戻り値設定
			sourceId = _idMap.get(escapedURL);
		}
		else
		{
			// SharedPrefから対象のIDを取得し戻り値設定
			sourceId = getIdFromSp(escapedURL);

			// 取得したIDが有効な場合
			if (-1 != sourceId)
			{
				// InMemoryに対して先読み
				setId(escapedURL, sourceId);
			}
		}

		return sourceId;
	}

	/**
	 * Same pattern as getId for paths: null when absent from both, and a file hit is cached
	 * through setDestPath.
	 */
	public synchronized String getDestPath(long downloadId)
	{
		// DestinationPathを取得
		String destPath = null;

		// 辞書から対象のIDの取得
		if (_destPathMap.containsKey(downloadId))
		{
			destPath = _destPathMap.get(downloadId);
		}
		else
		{
			// SharedPrefから対象のIDを取得し戻り値設定
			destPath = getDestPathFromSp(downloadId);

			// 取得したデータが有効な場合
			if (null != destPath)
			{
				// InMemoryに対して先読み
				setDestPath(downloadId, destPath);
			}
		}

		return destPath;
	}
	
	/**
	 * Each write goes to memory and file together, so the two agree after every call.
	 */
	private void setId(String url, long downloadId)
	{
		// 第一引数のURLをエンコード
		String escapedURL = Uri.parse(url).toString();

		// プロパティリストにIDをセット(キー：エンコードしたURL,値：IDの値)
		_idMap.put(escapedURL, downloadId);

		// SharedPrefにIDをセット(キー：エンコードしたURL,値：IDの値)
		setIdToSp(escapedURL, downloadId);
	}

	private void setDestPath(long downloadId, String destPath)
	{
		_destPathMap.put(downloadId, destPath);
		setDestPathToSp(downloadId, destPath);
	}

	private void removeId(String url)
	{
		// URLのエンコード
		String escapedURL = Uri.parse(url).toString();

		// プロパティリストのIdの値を削除
		_idMap.remove(escapedURL);

		// SpからIDを削除
		removeIdFromSp(escapedURL);
	}

	private void removeDestPath(long downloadId)
	{
		// メモリからPATHを削除
		_destPathMap.remove(downloadId);

		// SPからPATHを削除
		removeDestPathFromSp(downloadId);
	}	
	
	//=========================================================================
	// Shared Pref Method
	//=========================================================================
	private SharedPreferences getIdSharedPref()
	{
		// SharedPreferenceの取得
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(EBD_TASK_ID_SHARED_PREF, Context.MODE_PRIVATE);
	}

	private SharedPreferences getDestPathSharedPref()
	{
		// SharedPreferenceの取得
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		return context.getSharedPreferences(EBD_DEST_PATH_SHARED_PREF, Context.MODE_PRIVATE);
	}

	private String getURLByIdFromSp(long id)
	{
		// String型には初期値代入
		String url = null;

		// SPの取得
		SharedPreferences sp = getIdSharedPref();

		// ID一覧を取得(Value：Long型→String型)
		Map<String, ?> idList = sp.getAll();

		// getAll returns each stored id as a Long; converting it through its text gives the long
		// to compare, and the first match in the map's iteration order wins.
		for (Map.Entry<String, ?> entry : idList.entrySet())
		{
			// ID一覧のValue(String型)がある場合
			long tmpValue = Long.parseLong(String.valueOf(entry.getValue()));
			if (id == tmpValue)
			{
				url = entry.getKey();
				break;
			}
		}

		return url;
	}

	private long getIdFromSp(String escapedURL)
	{
		// SPの取得
		SharedPreferences sp = getIdSharedPref();

		// -1 as the default matches the absent marker used across the class.
		return sp.getLong(escapedURL, -1);
	}

	private String getDestPathFromSp(long downloadId)
	{
		// Stringでキーを作成
		String stringID = String.valueOf(downloadId);

		// SPの取得
		SharedPreferences sp = getDestPathSharedPref();

		// A null default lets getDestPath tell an absent path from a stored one.
		return sp.getString(stringID, null);
	}

	private void setIdToSp(String escapedURL, long downloadId)
	{
		// SharedPreferenceを取得
		SharedPreferences sp = getIdSharedPref();
		// エディタの取得
		SharedPreferences.Editor editor = sp.edit();
		// Put Data
		editor.putLong(escapedURL, downloadId);
		// データの保存
		editor.commit();
	}

	private void setDestPathToSp(long downloadId, String path)
	{
		// IDをキーに変換
		String stringID = String.valueOf(downloadId);
		SharedPreferences sp = getDestPathSharedPref();
		SharedPreferences.Editor editor = sp.edit();
		// Put Data
		editor.putString(stringID, path);
		// commit writes to disk before returning, on the calling thread.
		editor.commit();
	}

	private void removeIdFromSp(String escapedURL)
	{
		// SharedPreferenceを取得
		SharedPreferences sp = getIdSharedPref();
		// エディタの取得
		SharedPreferences.Editor editor = sp.edit();
		// SPからURLのKey＋Valueを削除
		editor.remove(escapedURL);
		// データの保存
		editor.commit();
	}

	private void removeDestPathFromSp(long downloadId)
	{
		// IDをキーに変換
		String stringID = String.valueOf(downloadId);
		SharedPreferences sp = getDestPathSharedPref();
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(stringID);
		editor.commit();
	}
}

package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: adds a copy of its
 * audio (an asset under the playlist folder, or the file its URL names) to the media store in the
 * shared folder for that kind of sound and hands the copy to RingtoneManager. Reports RINGTONE_SET,
 * or ERROR with a message, through local broadcasts.
 */
public class SetRingtoneService extends IntentService
{
	private static final String BASE = "com.mivorio.dev844351.app978841.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
	private static final String EXTRA_MESSAGE = BASE + "MESSAGE";
	private static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = BASE + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra, the sound type is the ringtone. Any type other than notification or
		// alarm is also stored as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;

		// The source is opened before the media store entry is made, so a source that can't be
		// opened never leaves an empty entry behind.
		try (InputStream in = openAudio(item, folder)) {
			Uri uri = addToMediaStore(item, type);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				int count;
				// Copies until read returns -1 at the end of the stream.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			// The default changes only after the whole copy is written and its stream is closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_MESSAGE, e.toString());
		}
		// Exactly one broadcast goes out for each intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Asset paths are relative to the playlist folder when one is set; any other item is read
	 * from its URL.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset()) {
			String path = item.uri;
			// An empty folder counts as no folder, so the path is not given a leading "/".
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Makes the media store entry for the copy, flagged for the sound type, in the shared folder
	 * for that type (Ringtones, Notifications or Alarms).
	 */
	private Uri addToMediaStore(AudioItem item, int type) throws IOException
	{
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		// The file name is the last segment of the item's path, e.g. "audio542366/tagged.mp3"
		// gives "tagged.mp3".
		String name = new File(Uri.parse(item.uri).getPath()).getName();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(flag, true);
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			// Before Android 10 the media store takes the file's place in the public folder.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot make " + dir);
			}
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A refused insert becomes an IOException, so it is reported as ERROR.
		if (uri == null) {
			throw new IOException("Media store did not take " + name);
		}
		return uri;
	}
}

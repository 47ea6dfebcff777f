package com.sytadex.warch;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies it into the matching public folder of external storage, adds it to the MediaStore
 * as that kind of sound and sets it as the default. Answers with the broadcast RINGTONE_SET, or
 * ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.sytadex.warch.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		String name = new File(item.getUri()).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		String result = "RINGTONE_SET";
		// An asset comes from the playlist's folder in the assets, a file from its path, a stream
		// from its URL.
		try {
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
					: item.getTrackType() == TrackType.FILE ? new FileInputStream(item.getUri())
					: new URL(item.getUri()).openStream();
			try {
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The MediaStore makes the file in the public folder, and the track is written to it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(uri));
				}
				else {
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(
							MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			Log.w("SetRingtoneService", "Can't set the sound", e);
			result = "ERROR";
		}
		catch (RuntimeException e) {
			Log.w("SetRingtoneService", "Can't set the sound", e);
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}

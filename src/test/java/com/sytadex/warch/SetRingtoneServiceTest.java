/*
 * Starts SetRingtoneService with an AudioItem, its folder and a RingtoneManager type, and waits
 * for RINGTONE_SET or ERROR. The success test follows the notification default URI into the media
 * store. It checks that the file sits in the notifications folder, flagged as a notification and
 * not as a ringtone, and that its bytes equal the asset's.
 */
package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

/**
 * Starts SetRingtoneService as the screens do and checks the sound it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.sytadex.warch.SetRingtoneService.";

	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * The receiver is registered before the start. The item names a file in the Audio71656 asset
	 * folder, with title Bell and asset type.
	 */
	private Intent set(String uri, int type) {
		Broadcasts broadcasts = new Broadcasts(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", null, TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio71656");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Returns whichever of the two answers comes first.
		return broadcasts.await(null);
	}

	@Test
	public void setsNotificationSound() throws Exception {
		assertEquals(PREFIX + "RINGTONE_SET",
				set("morning_bell.wav", RingtoneManager.TYPE_NOTIFICATION).getAction());

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor cursor = context.getContentResolver().query(sound, new String[] {
				MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The copy's parent directory must be named DIRECTORY_NOTIFICATIONS.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
					new File(cursor.getString(0)).getParentFile().getName());
			// Columns 1 and 2 follow the projection order: IS_NOTIFICATION set, IS_RINGTONE clear.
			assertEquals(1, cursor.getInt(1));
			assertEquals(0, cursor.getInt(2));
		}
		try (InputStream asset = context.getAssets().open("Audio71656/morning_bell.wav");
				InputStream copy = context.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void missingAssetIsAnError() {
		// An asset that cannot be opened is answered with ERROR, here for the alarm type.
		assertEquals(PREFIX + "ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM).getAction());
	}
}

package com.sytadex.warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of the intent to the named file in the app's files dir and answers
 * SAVED, or CANCELLED when interrupted, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent answer = new Intent(AudioCacheService.CACHE_SAVED);
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				out.writeObject(cache.items);
			}
			finally {
				out.close();
			}
		}
		catch (InterruptedIOException e) {
			answer.setAction(AudioCacheService.CACHE_SAVE_CANCELLED);
		}
		catch (IOException e) {
			answer.setAction(AudioCacheService.CACHE_SAVE_ERROR);
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(answer);
	}
}

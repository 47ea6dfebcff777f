package com.sytadex.warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the named file that AudioCacheSaver wrote and answers LOADED with the AudioCacheMap (an
 * empty one when no such file was saved yet), or CANCELLED when interrupted, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent answer = new Intent(AudioCacheService.CACHE_LOADED);
		AudioCacheMap cache = new AudioCacheMap();
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
			}
			finally {
				in.close();
			}
		}
		catch (FileNotFoundException e) {
			// nothing saved under this name: an empty cache
		}
		catch (InterruptedIOException e) {
			answer.setAction(AudioCacheService.CACHE_LOAD_CANCELLED);
		}
		catch (IOException e) {
			answer.setAction(AudioCacheService.CACHE_LOAD_ERROR);
		}
		catch (ClassNotFoundException e) {
			answer.setAction(AudioCacheService.CACHE_LOAD_ERROR);
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(answer);
	}
}

package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioCacheLoader results. Only a result whose name matches loadingFileName is used, so
 * results from an earlier or replaced load are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioCacheService.CACHE_LOADED.equals(action)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.loadedFileName = fileName;
                // The loaded map replaces cache entirely. switchCache saves the previous map
                // before this load is started.
                service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_SAVE_AUDIO_CACHE);
                if (fileName.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                service.cache.setListener(new StoreListener(service));
                service.broadcastLoaded(fileName);
                // Load state is cleared only after the new map is in place and the broadcast has
                // been sent.
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if (AudioCacheService.CACHE_LOAD_CANCELLED.equals(action)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if (AudioCacheService.CACHE_ERROR.equals(action)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}

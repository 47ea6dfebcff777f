package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache statuses and rebroadcasts them under the AudioCache
 * names. URIs absent from the current cache are ignored, for example a download that began before
 * a load replaced the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is a plain if rather than else-if, but the actions are distinct, so at most one
        // branch runs per broadcast.
        if (AudioCacheService.FILE_DOWNLOADING.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if (AudioCacheService.FILE_DOWNLOADED.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                // The downloaded flag is set before the status moves to DOWNLOADED.
                service.cache.setDownloaded(fromUri, true);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                service.broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        } else if (AudioCacheService.FILE_CACHE_CANCELLED.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // A cancellation only changes the status and sends no broadcast from here.
                service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        } else if (AudioCacheService.FILE_DOWNLOAD_ERROR.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // Without an error message, the generic error is sent with an empty file name.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastFileError(errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}

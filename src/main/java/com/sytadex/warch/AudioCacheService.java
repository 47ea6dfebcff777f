/*
 * Keeps a store of audio items, keyed by source URI, in the field cache, and drives downloads,
 * deletions and whole-store saves and loads through the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services. Requests come in as intents to onStartCommand or as direct calls from
 * clients bound through ServiceBinder. Work is sent out with startService, and results come back
 * as broadcasts to the three receivers registered in onCreate. Those receivers update item
 * statuses and send the outcome again under this service's own BROADCAST_* actions. savingFileName
 * and loadingFileName mark the save and load in flight, pendingFileName queues a load to run once
 * a save ends, and a finished load replaces the cache field with the map carried in the broadcast.
 */
package com.sytadex.warch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to cache and is null-guarded, because onDestroy sets cache to
 * null; after that, reads return "", false, NONE or CacheItem.empty() and writes do nothing.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * An empty value means no store has been loaded yet, so switchCache loads directly instead of
     * saving first.
     */
    String loadedFileName = "";
    /**
     * The name of the save in flight; saveCache skips a repeat request for it, and the saver
     * receiver only acts on results whose name matches it.
     */
    String savingFileName;
    boolean saving;
    /**
     * The store to load once the save started by switchCache finishes, whether that save succeeds,
     * is cancelled or fails.
     */
    String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Starts as a fresh map, is replaced by the map from each completed load, and is null after
     * onDestroy.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * The name of the load in flight; loadCache skips a repeat request for it, and the loader
     * receiver ignores results for any other name.
     */
    String loadingFileName;
    boolean loading;
    /**
     * Kept only on the service; the store itself gets a StoreListener wrapping the service.
     */
    CacheListener listener;

    public AudioCacheService() {
    }

    @Override
    public final boolean contains(String filePath) {
        return cache != null && cache.contains(filePath);
    }

    /**
     * Returns false for an empty name, no network or an unknown item, and true otherwise. An
     * existing file is deleted in the background by FileDeleteTask, with DeleteCallback given the
     * name and path. A missing file instead has its item reset right here.
     */
    public final boolean deleteItem(String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0) return false;
        // Deletion is refused whenever NetworkUtils reports no network, so callers then get false
        // even though the work is local.
        if (!NetworkUtils.isAvailable(this)) return false;
        if (!cache.hasFile(fileName)) return false;
        final String filePath = cache.getFilePath(fileName);
        // With no recorded path there is nothing on disk to remove, so this counts as success and
        // the item's status is left unchanged.
        if (filePath == null || filePath.length() <= 0) return true;
        File file = new File(filePath);
        if (file.exists()) {
            new FileDeleteTask(new DeleteCallback(this, fileName, filePath)).execute(filePath);
        } else {
            // The file is already gone, so the item is marked not downloaded and READY, so that a
            // later startDownload fetches it again.
            cache.setDownloaded(fileName, false);
            cache.setStatus(fileName, CacheStatus.READY);
        }
        return true;
    }

    @Override
    public final String getFileName(String filePath) {
        return cache != null ? cache.getFileName(filePath) :  "";
    }

    @Override
    public final boolean hasFile(String fileName) {
        return cache != null && cache.hasFile(fileName);
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() :  "";
    }

    @Override
    public final CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) :  CacheItem.empty();
    }

    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) :  "";
    }

    /**
     * Example: with "a.dat" loaded, switching to "b.dat" sets pending to "b.dat" and saves
     * "a.dat". When the saver receiver then gets any result for "a.dat", it calls
     * loadCache("b.dat"). Switching to the name already loaded just clears any pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(fileName);
        } else {
            if (fileName.equals(loadedFileName) == false) {
                // the current cache is saved first; the pending one is loaded once saving ends
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    @Override
    public final String createFilePath(String fileName) {
        return cache != null ? cache.createFilePath(fileName) :  "";
    }

    /**
     * Only an item in DOWNLOADING gets a cancel request. The status is not changed here; it
     * becomes CANCELLED when FileDownloader broadcasts FILE_DOWNLOAD_CANCELLED. Every other
     * status, QUEUED included, is ignored.
     */
    public final void cancelDownload(String fileName) {
        if (cache == null) return;
        if (fileName == null || fileName.length() <= 0) return;
        CacheStatus status = cache.getStatus(fileName);
        if (status == CacheStatus.QUEUED) {
            // queued downloads are left as they are
        } else if (status == CacheStatus.DOWNLOADING) {
            Context context = getApplicationContext();
            // An explicit intent to FileDownloader carrying the cancel action and no data URI; the
            // item to stop is named by EXTRA_FROM_URI.
            Intent cancelIntent = new Intent (ACTION_CANCEL_DOWNLOAD, null, context, FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, fileName);
            startService(cancelIntent);
        }
    }

    @Override
    public final CacheStatus getStatus(String fileName) {
        return cache != null ? cache.getStatus(fileName) : CacheStatus.NONE;
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) cache.setFilePath(fileName, filePath);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fileName, downloaded);
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    @Override
    public final void setProgressStatus(String fileName, int progress, CacheStatus status) {
        if (cache != null) cache.setProgressStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, CacheStatus status) {
        if (cache != null) cache.setStatus(fileName, status);
    }

    /**
     * Returns true when the file is already on disk (status READY, ALREADY_IN_CACHE broadcast, no
     * download) or when a download was handed to FileDownloader. Returns false for a null store,
     * an empty URI or no network. overwrite set to true skips the on-disk check.
     */
    public final boolean startDownload(final String fileUri, boolean overwrite, boolean autoPlay) {
        boolean downloadStarting = false;
        if (cache == null) return false;
        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        // A known item whose file has vanished from disk falls through to a fresh download.
        if (overwrite == false && cache.hasFile(fileUri)) {
            String filePath = cache.getFilePath(fileUri);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(fileUri, CacheStatus.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ALREADY_IN_CACHE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        if (NetworkUtils.isAvailable(this)) {
            // The item stays QUEUED until the downloader broadcasts FILE_DOWNLOADING.
            cache.setStatus(fileUri, CacheStatus.QUEUED);
            final File cachePath = new File(cache.getCachePath());
            //noinspection ResultOfMethodCallIgnored
            cachePath.mkdirs();
            // A new path is created and recorded even for an item that already had one, so a
            // download forced by overwrite is written to the newly created path.
            final String filePath = cache.createFilePath(fileUri);
            cache.setFilePath(fileUri, filePath);
            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fileUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUri));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, HTTP_AUDIO_ALL_TYPES);
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader always gets false here; the overwrite argument only decides whether
            // the on-disk check above runs.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            // The Accept header asks for any audio type, and text/html goes in a separate list of
            // MIME types the downloader is told are unacceptable.
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add(HTTP_TEXT_HTML_MIME_TYPE);
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            startService(downloadIntent);
            downloadStarting = true;
        }
        return downloadStarting;
    }

    /**
     * The ACTION_* values name intents this service accepts, and BROADCAST_* and ALREADY_IN_CACHE
     * are the broadcasts it sends out.
     */
    public static final String EXTRA_AUTOPLAY = "com.sytadex.warch.extra.AUTOPLAY";
    public static final String ACTION_INITIALISE = "com.sytadex.warch.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.sytadex.warch.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.sytadex.warch.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.sytadex.warch.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD_FILE = "com.sytadex.warch.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_FILE = "com.sytadex.warch.AudioCache.action.DELETE";
    public static final String BROADCAST_DOWNLOADING = "com.sytadex.warch.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_FILE_ERROR = "com.sytadex.warch.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.sytadex.warch.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.sytadex.warch.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.sytadex.warch.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.sytadex.warch.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CACHE_SAVED = "com.sytadex.warch.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CACHE_LOADED = "com.sytadex.warch.AudioCache.broadcast.LOADED";
    public static final String EXTRA_ERROR_MESSAGE = "com.sytadex.warch.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.sytadex.warch.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.sytadex.warch.extra.STATUS";
    public static final String EXTRA_FILE = "com.sytadex.warch.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE = "com.sytadex.warch.extra.AUDIO_CACHE";

    /**
     * Extra keys shared with FileDownloader, both in download and cancel requests and in its
     * result broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.sytadex.warch.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.sytadex.warch.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.sytadex.warch.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.sytadex.warch.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sytadex.warch.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String ACTION_CANCEL_DOWNLOAD = "com.sytadex.warch.FileDownloader.action.CANCEL";

    /**
     * Used when a save or load intent carries no file name or an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.sytadex.warch_cache.dat";

    /**
     * Result actions from the helper services, matched by the receivers registered in onCreate.
     */
    public static final String FILE_DOWNLOADED = "com.sytadex.warch.FileDownloader.broadcast.DOWNLOADED";
    public static final String FILE_DOWNLOADING = "com.sytadex.warch.FileDownloader.broadcast.DOWNLOADING";
    public static final String FILE_DOWNLOAD_CANCELLED = "com.sytadex.warch.FileDownloader.broadcast.CANCELLED";
    public static final String FILE_DOWNLOAD_ERROR = "com.sytadex.warch.FileDownloader.broadcast.ERROR";

    public static final String CACHE_SAVED = "com.sytadex.warch.AudioCacheSaver.broadcast.SAVED";
    public static final String CACHE_SAVE_CANCELLED = "com.sytadex.warch.AudioCacheSaver.broadcast.CANCELLED";
    public static final String CACHE_SAVE_ERROR = "com.sytadex.warch.AudioCacheSaver.broadcast.ERROR";

    public static final String CACHE_LOADED = "com.sytadex.warch.AudioCacheLoader.broadcast.LOADED";
    public static final String CACHE_LOAD_ERROR = "com.sytadex.warch.AudioCacheLoader.broadcast.ERROR";
    public static final String CACHE_LOAD_CANCELLED = "com.sytadex.warch.AudioCacheLoader.broadcast.CANCELLED";

    public static final String ALREADY_IN_CACHE = "com.sytadex.warch.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String HTTP_AUDIO_ALL_TYPES = "audio/*";

    public static final String HTTP_TEXT_HTML_MIME_TYPE = "text/html";

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance itself, so they call its public methods directly
        // rather than sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The EMPTY check is by identity, so any store other than that shared instance is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The StoreListener is attached to the store in use now; the loader receiver attaches a
        // new one to each loaded map.
        cache.setListener(new StoreListener(this));
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(FILE_DOWNLOADED);
            downloaderFilter.addAction(FILE_DOWNLOADING);
            downloaderFilter.addAction(FILE_DOWNLOAD_CANCELLED);
            downloaderFilter.addAction(FILE_DOWNLOAD_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            // Download results arrive here as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR for a
            // URI.
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(CACHE_SAVED);
            saverFilter.addAction(CACHE_SAVE_CANCELLED);
            saverFilter.addAction(CACHE_SAVE_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save and load state is reset only when its receiver is first created.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(CACHE_LOADED);
            loaderFilter.addAction(CACHE_LOAD_CANCELLED);
            loaderFilter.addAction(CACHE_LOAD_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_INITIALISE)) {
            // nothing to do
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to DEFAULT_CACHE_FILENAME; the load branch below
            // does the same.
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            saveCache(fileName);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD_FILE)) {
            final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The return value is dropped; intent callers learn the outcome from the broadcasts
            // instead.
            startDownload(fileUri, overwrite, autoPlay);
        } else if (action.equals(AudioCacheService.ACTION_DELETE_FILE)) {
            String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fileUri);
        }
        // START_NOT_STICKY lets the system leave the service stopped if it is killed, unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance does not receive
        // that save's result broadcast.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just reset, so this save is not skipped as a duplicate. If nothing
        // was ever loaded, the empty name makes it return at once.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // The store was already put into the save intent above, so clearing the field here only
        // affects later calls on this instance.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 on, RECEIVER_NOT_EXPORTED is passed so these receivers take only the
        // app's own broadcasts; older versions have no flags parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The cast requires the store to be an AudioCacheMap, which is sent whole as the parcelable
     * extra. Starting a save under a new name replaces savingFileName, so a result still arriving
     * for the earlier name fails the match in the saver receiver and is ignored.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache != null && fileName.equals(savingFileName) == false) {

            final Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);

            cacheSaverIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            cacheSaverIntent.putExtra(EXTRA_FILENAME, fileName);

            saving = true;
            savingFileName = fileName;

            startService(cacheSaverIntent);
        }
    }

    /**
     * The store is not replaced here; that happens only when the loader receiver gets CACHE_LOADED
     * for this name. Clearing a matching pendingFileName keeps the saver receiver from starting
     * the same load a second time.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        if (cache != null && fileName.equals(loadingFileName) == false) {
            final Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            cacheLoaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(cacheLoaderIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT and the extras its
     * listeners read.
     */
    final void broadcastDownloading(final String url, final String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String url, final String filePath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String url, final String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CACHE_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CACHE_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as the enum constant's name string. The file goes under EXTRA_FILE, while
     * the saved, loaded and cancelled broadcasts use EXTRA_FILENAME.
     */
    final void broadcastStatusChange(String fileName, CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The three error helpers share BROADCAST_FILE_ERROR and differ only in extras; broadcastError
     * sends an empty EXTRA_FILE and no message.
     */
    final void broadcastFileError(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The receiver is static and holds the service explicitly, so it carries no hidden outer
     * reference. Events for URIs that are not in the current store are dropped, so a store
     * replaced by a load ignores downloads it does not list.
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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
                    service.cache.setDownloaded(fromUri, true);
                    // A finished download is marked DOWNLOADED, unlike READY, which startDownload
                    // uses for a file it finds already on disk.
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if (AudioCacheService.FILE_DOWNLOAD_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // Cancellation only updates the status; nothing is broadcast again.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if (AudioCacheService.FILE_DOWNLOAD_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // After setting ERROR, the receiver sends BROADCAST_FILE_ERROR through
                    // broadcastFileError if the downloader supplied a message, and through
                    // broadcastError otherwise.
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastFileError(errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Saved, cancelled and error results all clear the saving state and start any pending load, so
     * a failed save does not block a store switch. Only results whose name matches savingFileName
     * are handled.
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.CACHE_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if (AudioCacheService.CACHE_SAVE_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if (AudioCacheService.CACHE_SAVE_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only a CACHE_LOADED result changes the store. A cancelled or failed load leaves the previous
     * map and loadedFileName as they were and just clears the loading state.
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.CACHE_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.loadedFileName = fileName;
                    // The store in use becomes the map carried in the loader's broadcast.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (fileName.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }
                    // The new map gets a StoreListener before the loaded broadcast goes out, just
                    // as onCreate did for the first map.
                    service.cache.setListener(new StoreListener(service));
                    service.broadcastLoaded(fileName);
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
            } else if (AudioCacheService.CACHE_LOAD_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}

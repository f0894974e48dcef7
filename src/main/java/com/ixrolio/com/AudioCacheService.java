/*
 * Runs an Android service, both started and bound, that keeps a map of downloaded audio files and
 * hands downloads, saves, loads and updates to separate services. Requests arrive as start-command
 * actions or as direct calls from bound clients. Each request goes to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and the four inner receivers registered
 * in onCreate turn those services' broadcasts back into status changes on the current map and into
 * this service's own AudioCache broadcasts. The current map is held in cache and its name in
 * currentFilename, while a static registry shares maps by name beyond the life of any one service
 * instance. A count of active downloads keeps the service in the foreground with a progress
 * notification; when the count returns to zero, the map is saved if it changed since the last
 * confirmed save.
 */
package com.ixrolio.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers are registered on LocalBroadcastManager, whose sendBroadcast delivers on the main
 * thread. onStartCommand and the other lifecycle callbacks run on that same thread, so the plain
 * fields below are read and written from that one thread by these paths.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Preferences file used only by markNotFound, which writes the key KEY_NOTFOUND_PREFIX plus a
     * cache file name, so "cacheA" is stored as "notfound_cacheA" with the value true.
     */
    private static final String PREFS_FILE = "AudioCacheService";
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Static registry of maps by cache file name, shared by every instance in the process and kept
     * after onDestroy. It stays null until the first registerMap call, which is why
     * getRegisteredMap checks for null before reading it.
     */
    private static Map<String, AudioCacheMap> mapsByName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the map currently held in cache. It is stamped into each download request so that
     * result broadcasts can be matched back to it as isCurrent.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty when none is running. A repeated save of the same name
     * is dropped, and only a saver broadcast carrying this exact name is acted on.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none is running. It plays the same role for
     * AudioCacheLoader results that savingFilename plays for saves.
     */
    private String loadingFilename;
    /**
     * A non-empty value here is loaded as soon as the running save reports SAVED, CANCELLED or
     * ERROR; startLoader clears it once that name is started.
     */
    private String queuedLoadFilename = "";

    /**
     * Number of download requests that still hold the foreground. It is raised in
     * startDownloadForeground and lowered, clamped at zero, in decrementActiveDownloads.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader and not yet resolved. The set is created lazily and reset to
     * null when it empties, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    private CacheController.CacheStatusListener listener;
    /**
     * Set on every status change and after a load or merge. isDirty compares it with lastSaveTime,
     * and both hold wall-clock milliseconds.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Declared before cache on purpose: Java runs field initializers in textual order, so the
     * cache initializer below receives a listener that is already set rather than null.
     */
    private final AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A status listener cannot be attached here, because statusListener is declared later and is
     * still null at this point; onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Every status change reported by the current map passes through here, so a change both marks
     * the map dirty and reaches local broadcast listeners and the one optional listener set
     * through setCacheStatusListener.
     */
    private final CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Recording the time first makes isDirty true, so the next saveIfChanged, for example
            // when the last download ends, writes the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered on it and
        // before any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older versions skip this block;
        // NotificationCompat ignores the channel id there. The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null. This keeps every registration matched by exactly one
        // unregistration.
        if (downloaderReceiver == null) {
            IntentFilter localBroadcastFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            localBroadcastFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            localBroadcastFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            localBroadcastFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            localBroadcastFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, localBroadcastFilter);
        }

        if (saverReceiver == null) {
            IntentFilter localBroadcastFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, localBroadcastFilter);
            // Starts empty so that no save counts as in flight and the first startSaver call for
            // any non-empty name goes through.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter localBroadcastFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localBroadcastFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, localBroadcastFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter localBroadcastFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            localBroadcastFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, localBroadcastFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action, because the comparisons below call
        // equals on it directly.
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Falls back to the current name when the extra is missing or empty. For example, with
            // no FILENAME extra and currentFilename "cacheA", the map is saved as "cacheA"; if
            // both are empty, startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no status change since the last confirmed save, nothing
            // is written. Without the flag, the save always runs.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Uses the same fallback to currentFilename; startLoader drops empty names and names
            // already being loaded.
            startLoader(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            // The optional PendingIntent is passed along with the download and sent once
            // DOWNLOADED or the updater's SAVED arrives with AUTOPLAY set.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            // The boolean result is dropped here; a false result from deleteCachedFile simply
            // produces no broadcast.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void setCacheStatusListener(CacheController.CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind again, when clients
        // bind after all of them have unbound.
        return true;
    }

    /**
     * Every call must be balanced by one decrementActiveDownloads. Calling startForeground again
     * with the same notification id only replaces the shown notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses currentFilename, so nothing is saved while no cache file has been selected; startSaver
     * ignores an empty name.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Duplicate saves are dropped: while "cacheA" is saving, a second request for "cacheA" does
     * nothing. A request for "cacheB" replaces savingFilename, so the later SAVED broadcast for
     * "cacheA" no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map is registered under that
                // name before the saver starts, which makes it reachable through getRegisteredMap.
                registerMap(filename, map);
                saverIntent.putExtra("com.example.app.extra.FILENAME", filename);
                savingFilename = filename;
                // ContextCompat uses startForegroundService from API 26 and startService on older
                // versions.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * A load of the name already being loaded is dropped. Unlike the saver, the loader is started
     * with plain startService. Starting a queued name clears the queue so that name is not loaded
     * twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    // a null map removes the entry for the file name
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored for both adding and removing, so such a name never
        // reaches the registry.
        if (filename != null && filename.length() > 0) {
            if (mapsByName == null) {
                mapsByName = new ConcurrentHashMap<>();
            }

            if (map != null) {
                mapsByName.put(filename, map);
            } else {
                mapsByName.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, and for names
     * that are not registered.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (mapsByName != null) {
                return mapsByName.get(filename);
            }
        }
        return null;
    }

    /**
     * Makes the named map the current one. If the name is unknown, a fresh empty map is registered
     * under it and a load is started. When that load's LOADED broadcast arrives, the handler calls
     * back here with moveDownloaded true and finds the registered map.
     */
    final void selectCacheFile(String filename, boolean moveDownloaded) {
        AudioCacheMap selectedCache = AudioCacheService.getRegisteredMap(filename);

        // An unregistered name yields a new map rather than null, so cache is never left null by
        // this method.
        if (selectedCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerMap(filename, cache);
            startLoader(filename);
        } else {
            selectedCache.deleteListener = mapListener;
            selectedCache.statusListener = statusListener;
            if (moveDownloaded) {
                // Merges only when the selected map is a different object from the current one.
                // Re-selecting the same map, as happens after the load started above, calls no
                // mergeFrom.
                if (cache != null && selectedCache != cache) {
                    selectedCache.mergeFrom(cache);
                }
            }
            cache = selectedCache;
        }
        // The name is updated after cache is swapped, so later downloads are stamped with the name
        // of the map they update.
        currentFilename = filename;
    }

    // true when the cache changed after the last successful save
    private boolean isDirty() {
        // Both times start at 0, so a new instance counts as clean until its first status change.
        // Equal times also count as clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores duplicates, so marking a URI pending twice (from startDownload and then from
     * the DOWNLOADING broadcast) still needs only one removal.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null set or a null URI rather than querying the set.
     */
    final boolean isDownloadPending(String uri) {
        boolean pending = false;
        if (pendingDownloads != null) {
            if (uri != null) {
                pending = pendingDownloads.contains(uri);
            }
        }
        return pending;
    }

    /**
     * Plain download without overwrite or autoplay; it shares the pending check and foreground
     * counting of startDownload.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A single builder is reused for every download notification. Text set on it persists between
     * builds, which is why startDownload resets the content text to "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to
     * FileDownloader. It returns false when there is no map, the URI is empty, or the device is
     * offline.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns before the foreground count is raised, so the single
        // decrement its result will bring stays balanced.
        if (isDownloadPending(fromUri)) {
            return true;
        }
        // The count is raised before any check. Each path below that does not hand the URI to the
        // downloader lowers it again before returning.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Unless overwrite is set, an entry whose file still exists is marked READY and
                // reported as ALREADY_IN_CACHE instead of being downloaded again. An entry whose
                // file is gone falls through to a fresh download.
                if (cache.isCached(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        decrementActiveDownloads();
                        return true;
                    }
                }
            }
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory and any missing parents. The result is not checked,
                // and an existing directory is left as it is.
                File cacheParentFolder = new File(cache.getDirectory());
                cacheParentFolder.mkdirs();

                // The generated path is stored in the map first, and the downloader's TO_PATH is
                // then read back from the map, so the two always agree.
                String savePath = cache.createFileName(fromUri);
                cache.setFilePath(fromUri, savePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.app.extra.TO_PATH", cache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Stamps the name of the current map so the receivers can tell whether a result
                // belongs to the map that is current when it arrives.
                downloaderIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                downloaderIntent.putExtra("com.example.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloaderIntent);
                // From here the foreground count stays raised until DOWNLOADED, CANCELLED or
                // ERROR, or the updater's result, removes this URI and lowers the count.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached with no map, an empty URI or no connectivity; it undoes the increment made
        // above.
        decrementActiveDownloads();
        return false;
    }

    /**
     * Returns true once a delete of a cached entry has been accepted, not once the file is gone.
     * The outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Deletion requires both a connectivity check that passes and a cached entry;
            // otherwise nothing changes and the method returns false.
            if (ConnectivityChecker.isConnected() && cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted asynchronously. Only on success is the entry
                        // unpinned, set to READY and reported as DELETED; on failure the entry
                        // keeps its pin and status.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setPinned(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file that is already missing needs no delete task, but the entry is
                        // still unpinned and set to READY with no broadcast.
                        cache.setPinned(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                // Also returned when the stored path is empty, in which case nothing is changed.
                return true;
            }
        }
        return false;
    }

    /**
     * This and the accessors below delegate to the current map. After onDestroy sets cache to
     * null, they return "", false or CacheItem.empty(), or do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isAvailable(String uri) {
        if (cache != null) {
            return cache.isAvailable(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setItemProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getItemFileName(String uri) {
        if (cache != null) {
            return cache.getItemFileName(uri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result broadcast can touch the map while it is being
        // saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver ignores a null map.
        saveIfChanged();

        // The map may stay reachable through the static registry, so its listeners are cleared to
        // keep it from calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Carries the original URI and the local file path; DOWNLOADED handling and the updater's
     * SAVED result both send it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FROM_URI", uri);
        localIntent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status is sent by its enum name, so renaming a CacheStatus constant changes what
     * listeners receive.
     */
    private void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.STATUS", status.name());
        localIntent.putExtra("com.example.app.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FROM_URI", uri);
        localIntent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FROM_URI", uri);
        localIntent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but with an empty FILE and no message,
     * so listeners tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.example.app.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Writes asynchronously with apply. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // merges the loaded cache into the current one, then deletes the loaded file
    private boolean mergeAndDelete(String filename) {
        // Acts only for a non-empty name that differs from currentFilename and whose map is
        // registered. Any other case returns false, and the caller then sends no LOADED broadcast.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap saved = AudioCacheService.getRegisteredMap(filename);
                if (saved != null) {
                    saved.deleteListener = mapListener;
                    saved.statusListener = statusListener;
                    if (saved != cache) {
                        if (cache != null) {
                            saved.mergeFrom(cache);
                        }
                    }
                    // The loaded map becomes current and is registered under the current name.
                    // This happens before the old name is removed, so the map stays reachable
                    // throughout.
                    cache = saved;
                    AudioCacheService.registerMap(currentFilename, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the file is deleted asynchronously and the result is ignored.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new NoOpFileDeleteCallback()).execute(path);
                    }
                    markNotFound(this, filename);
                    // Removing the old name means a later getRegisteredMap for it returns null.
                    if (mapsByName != null) {
                        mapsByName.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the set to null once it empties, matching the lazy creation in addPendingDownload.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // leaves the foreground once no download is running
    private void decrementActiveDownloads() {
        // Clamps at zero so extra decrements cannot leave a negative count. For example, two
        // downloads raise the count to 2; the first result leaves 1 and stays in the foreground;
        // the second reaches 0, saves if dirty and removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download for a non-current map to AudioCacheUpdater. It returns silently if
     * the cache name, key or path is null or empty.
     */
    private void startUpdater(String filename, String key, String path, Intent sourceIntent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
        // first. The three explicit extras are then written over any values of the same name.
        if (sourceIntent != null) {
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.example.app.extra.KEY", key);
        updaterIntent.putExtra("com.example.app.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Returns the text after the last '/' or, when there is none, after the last '\'. For example,
     * "/data/x/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", "a/b\c" gives "b\c",
     * "plain" stays "plain", and null gives "".
     */
    static String fileNameOf(String pathOrKey) {
        if (pathOrKey == null) {
            return "";
        }
        int slash = pathOrKey.lastIndexOf('/');
        if (slash < 0) {
            slash = pathOrKey.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return pathOrKey.substring(slash + 1);
        }
        return pathOrKey;
    }

    // the result of deleting a merged cache file is ignored
    private final class NoOpFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
        @Override
        public void onResult(boolean success) {
        }
    }

    /**
     * Turns FileDownloader broadcasts into status changes on the current map. Results stamped with
     * another cache name are still applied when the current map reports the URI as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // A null or different stamped name makes the result non-current; such a result is then
            // handled only if the current map reports the URI as available.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the URI pending again, which is needed when the download was started
                    // elsewhere, so its later result lowers the foreground count.
                    if (isCurrent || cache.isAvailable(uri)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(uri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                        localIntent.putExtra("com.example.app.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            // Pins the entry and marks it DOWNLOADED, sends the autoplay PendingIntent if one was
            // requested, and reports DOWNLOADED. A canceled PendingIntent is ignored.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriStr = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uriStr != null) && (uriStr.length() > 0)) {
                    if (isCurrent || cache.isAvailable(uriStr)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cache.setPinned(uriStr, true);
                        cache.setStatus(uriStr, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before removePendingDownload clears the URI; otherwise a
                        // non-current result would never lower the foreground count.
                        boolean wasTracked = isCurrent || isDownloadPending(uriStr);
                        removePendingDownload(uriStr);
                        broadcastDownloaded(uriStr, path);
                        if (wasTracked) {
                            decrementActiveDownloads();
                        }
                    }
                    // A result for another cache file is also passed to the updater, whether or
                    // not it was applied above. When it was not applied here, the updater's SAVED
                    // result is the one that lowers the count.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        startUpdater(filename, uriStr, path, intent);
                    }
                }
            }
            // Updates the same notification id used by startForeground, so the progress replaces
            // the foreground notification. The byte counts are cast to int for setProgress.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isAvailable(uri)) {
                        long current = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        String fileName = (path != null) ? fileNameOf(path) : "";

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Lowers the count only for a current or pending URI, so a cancel for a download this
            // instance never counted does not take away another download's foreground slot.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isAvailable(uri)) {
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        boolean wasPending = isDownloadPending(uri);
                        if (isCurrent || wasPending) {
                            removePendingDownload(uri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            // Sends the downloader's message when there is one and the generic error otherwise,
            // then applies the same guarded decrement as CANCELLED.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isAvailable(uri)) {
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.example.app.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean wasPending = isDownloadPending(uri);
                        if (isCurrent || wasPending) {
                            removePendingDownload(uri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the save named in savingFilename. Each outcome frees that slot
     * and starts any queued load, so a queued load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marking the save time makes isDirty false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime unchanged, so the map stays dirty
                // and the next saveIfChanged tries again.
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE set, the result is merged into the current
     * map; without it, a result for the current name selects the loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // A successful merge marks the current map changed, so it is saved
                            // under currentFilename when a save next runs.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer current is dropped, and only
                        // ends its load.
                        if (filename.equals(currentFilename)) {
                            // With moveDownloaded true, entries of the map in use while the load
                            // ran are merged into the loaded map, if the two differ.
                            selectCacheFile(filename, true);
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge-and-delete load, a missing file is only recorded through
                // markNotFound; for a normal load, it is reported as an error only when it matches
                // loadingFilename.
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-and-delete loads are dropped; a normal load error is reported
                // only for the load in flight.
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still pending lowers the count, since FileDownloaderReceiver may
                    // already have done so. DOWNLOADED is broadcast in both cases.
                    if (isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloadPending(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every new AudioCacheMap created in this service.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
}

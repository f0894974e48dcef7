/*
 * Handles only the SET_DOWNLOADED action on its worker thread and ignores any other intent. It
 * prefers the map AudioCacheService has registered under the filename, so a map held in memory
 * gets the change too; otherwise it loads the file, or starts an empty map when the file is
 * missing. The entry is updated and the whole map is saved back to the same file.
 */
package com.ixrolio.com;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes pinned
 * and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME, which is saved, then SAVED or ERROR is
 * reported. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setFilePath creates the entry when it is missing, which can trim older unpinned
            // entries out of a full map.
            map.setFilePath(key, intent.getStringExtra("com.example.app.extra.PATH"));
            map.setPinned(key, true);
            // On a registered map this also notifies its status listener, but only if the status
            // actually changed.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendResult(this, "com.example.app.AudioCacheUpdater.broadcast." + result, intent);
    }
}

/*
 * Saves a map that AudioCacheService has registered under a filename: it looks the map up by the
 * FILENAME extra and writes it with AudioCacheMap.save on the worker thread. onCreate makes the
 * service foreground before any intent is handled. The two static helpers are shared:
 * AudioCacheUpdater reuses the notification, and the cache services and FileDownloader report
 * their results through sendResult.
 */
package com.ixrolio.com;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file, then reports SAVED or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called at creation, before the first intent, so the foreground requirement is met before
        // any file work starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        String result = "ERROR";
        // When no map is registered under that name, no file is written and ERROR is sent.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult(this, "com.example.app.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The notification that a service started with startForegroundService must show.
     */
    static void startForeground(Service service) {
        // Every service that calls this uses the same notification id and channel id, so they show
        // one shared notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * Sends a result as a local broadcast that carries the start intent's extras.
     */
    static void sendResult(Context context, String action, Intent startIntent) {
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the start intent's extras, so receivers can match a result to
        // its request by FILENAME or KEY.
        localIntent.putExtras(startIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}

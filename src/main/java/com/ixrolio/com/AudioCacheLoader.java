/*
 * Runs once per start intent on the IntentService worker thread. It reads the named cache file,
 * hands the resulting map to AudioCacheService under the same filename, and always answers with a
 * local broadcast whose action ends in the outcome.
 */
package com.ixrolio.com;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService,
 * then reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.example.app.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result;
        try {
            // registerMap runs only after load returns, so a missing or unreadable file never
            // calls it. A bad status name in the file reaches the IOException branch, because load
            // wraps it.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent for every non-null intent, failures included. It carries the start intent's extras,
        // so a receiver can read FILENAME back.
        AudioCacheSaver.sendResult(this, BROADCAST + result, intent);
    }
}

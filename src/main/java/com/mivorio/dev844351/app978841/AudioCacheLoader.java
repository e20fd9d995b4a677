package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in the app's file under the given name and publishes it with
 * AudioCacheService.putCache before it broadcasts LOADED, since the service takes the loaded map from
 * that table. Otherwise it broadcasts FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is sent back as it
 * came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // FileNotFoundException is an IOException, so it has to be caught first. A damaged
            // file, such as a bad count or an unknown state name, gives ERROR, and nothing is
            // published.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is sent back as received, defaulting to false, so the receiver knows what the
        // load was for.
        i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

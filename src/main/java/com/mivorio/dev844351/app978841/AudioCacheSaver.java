package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under the given name to the app's file of
 * that name, where AudioCacheLoader reads it, and broadcasts SAVED, or ERROR when there is no such
 * map or the file can't be written. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.";
    /**
     * This differs from AudioCacheUpdater's 3, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on every start, before the intent is queued for the worker thread, so the
        // foreground call comes promptly. The "audio_cache" channel has to exist on Android 8 and
        // later.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map published in AudioCacheService's table can be saved. It is never read from
        // the file here.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // save holds the map's lock, so the service's changes wait until the file is
                // written.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // result stays ERROR
            }
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is sent back so the receiver can tell which cache was saved.
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: the map is taken
 * from AudioCacheService's table, else read from the file (a new map when there is none), the item
 * KEY is set downloaded at PATH, and the map is written back. It broadcasts SAVED with the request's
 * extras (the autoplay ones included), or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.KEY");
        String result = "SAVED";
        try {
            // The table is checked first, so a map already in use gets the change and the file
            // does not overwrite it with an older state.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, the map starts empty with the default size.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Published so that the service, the saver and later updates all work on this same
                // map.
                AudioCacheService.putCache(filename, cache);
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev844351.app978841.extra.PATH"));
            cache.setFlag(key, true);
            // The state is set after the path and the flag, so a status listener sees the item
            // complete. The listener is told only if the state changed.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the autoplay extras back.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so it must match the names the
     * service uses.
     */
    private static final String P = "com.mivorio.dev844351.app978841.SetRingtoneService.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Local broadcasts reach this receiver only when the main looper runs, which setSound does
        // after the service has handled the intent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Sends the intent as the pages' setAudioAs does and runs the service that the system starts for it. */
    private Intent setSound(AudioItem item, String folder, int type) {
        Intent i = new Intent(app, SetRingtoneService.class);
        i.putExtra(P + "AUDIO_ITEM", item);
        i.putExtra(P + "AUDIO_FOLDER", folder);
        i.putExtra(P + "RINGTONE_TYPE", type);
        // Under Robolectric, startService only records the intent, and null means it named no
        // service. The next two lines take that recorded intent and run the service's handler on
        // the test thread.
        assertNotNull(app.startService(i));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        // Without idling the main looper, the service's broadcast is never delivered and received
        // stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must give exactly one result. Removing it leaves the list empty for the
        // next loop case.
        assertEquals(1, received.size());
        return received.remove(0);
    }

    @Test
    public void setsEachSoundTypeFromAnAssetOrAFile() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("audio542366/tagged.mp3")) {
            asset = in.readAllBytes();
        }
        File local = new File(app.getFilesDir(), "local.mp3");
        // Three bytes are enough because the copy is compared byte for byte and never decoded.
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        AudioItem assetItem = new AudioItem("tagged.mp3", "Tagged", "", AudioItem.TrackType.ASSET);
        // A REMOTE item given a file URI exercises the file path of the service, next to the asset
        // path.
        AudioItem fileItem = new AudioItem(Uri.fromFile(local).toString(), "Local", "", AudioItem.TrackType.REMOTE);

        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, assetItem, "Ringtones", asset, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, fileItem, "Notifications", new byte[] {1, 2, 3}, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, assetItem, "Alarms", asset, MediaStore.Audio.AudioColumns.IS_ALARM},
        };
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            Intent result = setSound((AudioItem) c[1], "audio542366", type);
            // The message extra is the assertion text, so an unexpected ERROR shows its reason.
            assertEquals(result.getStringExtra(P + "MESSAGE"), P + "RINGTONE_SET", result.getAction());

            // the default sound of the type is a media store entry in that type's folder holding a copy of the audio
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(set,
                    new String[] {MediaStore.MediaColumns.RELATIVE_PATH, (String) c[4]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH may end in a slash, e.g. "Ringtones/" becomes "Ringtones".
                assertEquals(c[2], row.getString(0).replaceFirst("/$", ""));
                // The flag column of this case's type must be set to 1.
                assertEquals(1, row.getInt(1));
            }
            try (InputStream in = app.getContentResolver().openInputStream(set)) {
                assertArrayEquals((byte[]) c[3], in.readAllBytes());
            }
        }
    }

    @Test
    public void missingAssetSendsErrorAndSetsNothing() {
        AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);

        Intent result = setSound(missing, "audio542366", RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra(P + "MESSAGE"));
        // A failed request must leave the ringtone default unset, not set to an empty entry.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

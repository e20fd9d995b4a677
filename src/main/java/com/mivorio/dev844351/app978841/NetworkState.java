package com.mivorio.dev844351.app978841;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the platform's ConnectivityManager. The callers pass no
 * Context, so the application's is used.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static ConnectivityManager connectivity() {
        // The service is looked up on every call; nothing is cached.
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        // This is null when there is no active network.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloaded files stay usable whatever the network; the app has no setting that turns the
     * cache off.
     */
    public static boolean canUseCachedFiles() {
        return true;
    }

    /**
     * Downloads run on a connected network that is not metered.
     */
    public static boolean canDownload() {
        // A metered active network, such as mobile data, blocks downloads even while it is
        // connected.
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}

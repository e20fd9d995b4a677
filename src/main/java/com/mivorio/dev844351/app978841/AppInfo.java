package com.mivorio.dev844351.app978841;

import android.content.Context;

/**
 * The app's name, for the default share text.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The manifest label's resource id, which getAppName turns into text.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * resId has to name a string resource, such as getAppNameResId's result.
     */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}

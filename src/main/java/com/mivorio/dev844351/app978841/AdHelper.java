package com.mivorio.dev844351.app978841;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the pages front, which is not rebuilt: it shows no ad, and the
 * ad container stays hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    /**
     * Only hides the container; a null container is left alone, and nothing is loaded.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}

package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's shrunk menu item helper, which cannot be had: b shows the
 * item's action view (the refresh menu item's progress spinner), a hides it again.
 */
public final class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

package com.mivorio.dev844351.app978841;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base activity of the audio pages. onCreate sets up the window and calls the page's
 * setContentView() hook; the page's toolbar colours are handed to onToolbarSwatchReady once the
 * page has built its views.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Checks whether a parent page of an activity can be reached for up navigation.
     */
    public static class NavigationHelper {
        /**
         * Reachable when one of the page's declared parent classes resolves to an activity; the
         * flavour plays no part.
         */
        public boolean isReachable(Activity activity, String flavour) {
            return getParentIntent(activity) != null;
        }

        /** The first of the page's parent classes that this app declares, or null. */
        static Intent getParentIntent(Activity activity) {
            // Only MivorioActivity pages declare parent class names, so any other activity has no
            // parent here.
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    // setClassName(Context, String) takes the package from the activity, so each
                    // name must be a class of this app.
                    Intent intent = new Intent().setClassName(activity, name);
                    // A class not declared as an activity resolves to null, so the next name in
                    // the array is tried.
                    if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                        return intent;
                    }
                }
            }
            return null;
        }
    }

    /** setContentView - sets the page's layout; called from onCreate */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar's swatch colours: barColor -1 means no bar colour, titleTextColor
     * Color.WHITE (-1) means the title colour comes from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int barColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the setContentView() hook, because the window refuses feature
        // requests once content is set.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        // Without a title bar, or with a theme that has no action bar, this is null and no up
        // arrow is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The up arrow is shown only when a parent can be reached; onOptionsItemSelected
            // handles its tap.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from a toolbar image here, so the page's theme colours apply.
        onToolbarSwatchReady(-1, Color.WHITE);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** onDelayedAdLoad - called when ad loading was delayed; no ad loading is delayed here */
    public void onDelayedAdLoad() {
    }

    /**
     * The pages' menus end here; the flag is passed on by all pages as false and nothing here
     * depends on it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = NavigationHelper.getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP brings back the parent already in the task and removes the pages above
                // it, instead of stacking a new copy.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and home when no parent class resolves, go to the platform.
        return super.onOptionsItemSelected(item);
    }

    /** onRetainCustomNonConfigurationInstance - the object to keep across a configuration change */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final, so pages keep state across a configuration change only through
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}

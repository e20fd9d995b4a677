/*
 * Launches one page under Robolectric, waits with the host until its showsRows check holds, lets
 * it settle, then prints the activity title and an indented outline of the visible content view.
 * print walks the view tree, and texts flattens each list row to one line.
 */
package com.mivorio.dev844351.app978841;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test; it asserts nothing): starts the page named by the system
 * property "page" from its launcher intent under Robolectric, as Android would, lets it settle,
 * and prints what the screen shows.
 *
 * mvn -B -q test -Dtest=StartPage -Dpage=Audio542366 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartPage {
    @Test
    public void start() throws Exception {
        // Without -Dpage the default page is used, so a plain run still prints a page.
        String page = System.getProperty("page", "Audio542366");
        PageHost host = new PageHost(1000);
        try {
            Activity activity = host.launch(page).get();
            host.until(host::showsRows);
            host.settle();
            System.out.println("== " + page + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        } finally {
            // Stopping in finally keeps the host from staying up when launching or waiting throws.
            host.stop();
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips INVISIBLE and GONE views together with every one of their
        // descendants.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // RecyclerView is a ViewGroup, so it has to be tested before the generic ViewGroup branch,
        // or its rows would print one widget at a time.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // The count comes from the adapter, while the loop below prints only attached
            // children, so it can exceed the rows shown; a missing adapter counts as 0.
            System.out.println(indent + "list: " + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()) + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(indent + "  row " + i + (row.isActivated() ? " (current)" : "") + ": " + texts(row));
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + "seek bar " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Joins the non-empty texts of all TextView descendants in tree order with " | ", ignoring
     * visibility; a row holding "Song", "" and "3:00" gives "Song | 3:00", and a view with no text
     * gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}

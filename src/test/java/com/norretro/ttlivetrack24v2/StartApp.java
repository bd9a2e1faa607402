package com.norretro.ttlivetrack24v2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: with the stand-ins running and the app pointed at them, launches the
 * manifest's launcher activity in Robolectric and prints what its screen shows. It is not one of
 * the tests (its name keeps it out of the test run).
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("XContest stand-in:    " + System.getProperty("xcontest.url"));
        System.out.println("XCglobe stand-in:     " + System.getProperty("xcglobe.url"));
        System.out.println("LiveTrack24 stand-in: " + System.getProperty("livetrack24.api.url"));
        // The screen shown is whatever the manifest names as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> screen = Class.forName(launch.getComponent().getClassName());
        // visible() attaches the window; android.R.id.content holds the activity's own layout.
        View root = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), launch)
                .setup().visible().get().findViewById(android.R.id.content);
        System.out.println("Screen of " + screen.getSimpleName() + ":");
        print(root);
    }

    /**
     * Walks the tree depth-first. Only visible TextViews are printed, and Buttons and CheckBoxes
     * count as TextViews.
     */
    static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            // An empty field shows its hint in parentheses instead.
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            if (v instanceof CheckBox)
                text = (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + text;
            // Every printed view needs an id; getResourceEntryName throws for one without.
            System.out.println("  " + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId()) + ": " + text);
        }
    }
}

/*
 * Robolectric tests of the track list. Each .igc in the files folder becomes a row with date,
 * time, duration, and either max height or distance, newest first. The row menu's View Map, Share,
 * Delete and Send to LeonardoXC items act on that track's files. Tracks are written with
 * AppTestCase.track and b, then the list is opened with an intent, which the ActivityID extra can
 * filter.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FlightListTest extends AppTestCase {

    /**
     * Idles the main looper after setup so the rows are laid out before getChildAt is used.
     */
    ListView open(Intent intent) {
        FlightList list = Robolectric.buildActivity(FlightList.class, intent).setup().get();
        idle();
        return (ListView) list.findViewById(R.id.listView1);
    }

    /**
     * Joins the row's two text views as "date | detail" so one assertion checks both.
     */
    String row(ListView lv, int i) {
        return ((TextView) lv.getChildAt(i).findViewById(R.id.date)).getText() + " | "
                + ((TextView) lv.getChildAt(i).findViewById(R.id.filename)).getText();
    }

    @Test
    public void listsTracksWithDurationAndMaxHeightOrDistance() throws Exception {
        // A name such as "2016_07_14_1030_1_0" carries the date, the start time and, in its fifth
        // part, the activity ID, here 1.
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000), b("110000", 46.51, 7.5, 1850), b("113500", 46.52, 7.5, 1200));
        track("2016_07_15_0900_16385_0", b("090000", 46.5, 7.5, 500), b("092000", 46.509, 7.5, 500));
        ListView lv = open(new Intent());

        assertEquals(2, lv.getAdapter().getCount());
        // Activity 16385 shows distance: 46.5 to 46.509 degrees of latitude is about 1.0 km, over
        // 09:00 to 09:20. Activity 1 shows its highest fix, 1850 m, over 10:30 to 11:35, which is
        // 01:05.
        assertEquals("15/07/2016 : 0900 | (00:20) Dist: 1.0 km", row(lv, 0));
        assertEquals("14/07/2016 : 1030 | (01:05) MaxH: 1850 m", row(lv, 1));
        // Listing writes a .inf file beside each track.
        assertTrue(new File(files, "2016_07_14_1030_1_0.inf").exists());
    }

    @Test
    public void showsOnlyTheActivityGivenInTheIntent() throws Exception {
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        track("2016_07_15_0900_16385_0", b("090000", 46.5, 7.5, 500));
        // Only tracks whose activity part equals the extra are listed.
        ListView lv = open(new Intent().putExtra("ActivityID", "16385"));

        assertEquals(1, lv.getAdapter().getCount());
        // With a single fix, the duration is 00:00 and the distance 0.0 km.
        assertEquals("15/07/2016 : 0900 | (00:00) Dist: 0.0 km", row(lv, 0));

        // An empty ActivityID lists every track; an intent delivers it as a string of its own.
        assertEquals(2, open(new Intent().putExtra("ActivityID", new String(""))).getAdapter().getCount());
    }

    @Test
    public void viewMapDrawsTheTrackAsARedPolyline() throws Exception {
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000), b("110000", 46.25, -7.75, 1850));
        ListView lv = open(new Intent());
        // choose fails the test if no menu item has this exact title.
        choose(lv, 0, "View Map");

        Intent map = shadowOf(app).getNextStartedActivity();
        GoogleMapsDrawPath activity = Robolectric.buildActivity(GoogleMapsDrawPath.class, map).setup().get();
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        // The last overlay added to the map is taken to be the track line.
        Polyline line = (Polyline) mapView.getOverlayManager().get(mapView.getOverlayManager().size() - 1);
        assertEquals(Color.RED, line.getColor());
        assertEquals(2, line.getPoints().size());
        // The negative longitude checks that a west fix is read back with its sign.
        assertEquals(46.25, line.getPoints().get(1).getLatitude(), 1e-6);
        assertEquals(-7.75, line.getPoints().get(1).getLongitude(), 1e-6);
    }

    @Test
    public void shareSendsContentUrisOfTheFilesThatExist() throws Exception {
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        write(new File(files, "2016_07_14_1030_1_0.gpx"), "<gpx/>");
        ListView lv = open(new Intent());
        choose(lv, 0, "Share");

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the .igc and the .gpx are sent. The .inf that the list wrote is not among them.
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        // The URIs are content URIs under the app's package authority, not file paths.
        assertEquals("com.norretro.ttlivetrack24v2", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("2016_07_14_1030_1_0.igc"));
        assertTrue(uris.get(1).getPath().endsWith("2016_07_14_1030_1_0.gpx"));
    }

    @Test
    public void deleteAfterYesRemovesEveryFileOfTheTrack() throws Exception {
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        track("2016_07_15_0900_16385_0", b("090000", 46.5, 7.5, 500));
        write(new File(files, "2016_07_14_1030_1_0.kml"), "<kml/>");
        ListView lv = open(new Intent());
        // Row 1 is the older track, 14 July, because the list is newest first.
        choose(lv, 1, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click deletes and reloads; meanwhile the list view lays out the rows it was told of.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Lays out the list while the adapter still reports both rows, before the rest of the
        // queued work runs.
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1);
        assertEquals(2, lv.getAdapter().getCount());
        idle();

        // Only the other track's .igc and .inf remain. The deleted track's .igc, .inf and .kml are
        // all gone.
        assertEquals("[2016_07_15_0900_16385_0.igc, 2016_07_15_0900_16385_0.inf]", Arrays.toString(sorted(files.list())));
        assertEquals(1, lv.getAdapter().getCount());
    }

    /**
     * Sorts in place and returns the same array, so the comparison does not depend on the order of
     * File.list.
     */
    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void leonardoXCIsAProFeature() throws Exception {
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        ListView lv = open(new Intent());
        choose(lv, 0, "Send to LeonardoXC");

        // Instead of uploading, the item shows a toast and opens the store page of the pro
        // package.
        assertEquals("PRO feature", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.norretro.ttlivetrack24v2.pro", shadowOf(app).getNextStartedActivity().getDataString());
        // Checks that no .lxc file was written for the track.
        assertFalse(new File(files, "2016_07_14_1030_1_0_.lxc").exists());
    }
}

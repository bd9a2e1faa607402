/*
 * Tests uploading a track from FlightList's context menu to XContest and XCglobe. A success leaves
 * a file next to the track (.xco or .xcg), swaps the menu's Send entry for a View entry, and for
 * XContest adds " - XC" to the row. A refused upload leaves the row and menu unchanged. Results
 * are read from the latest non-progress dialog, and the XContest upload finishes on a worker
 * thread, so sendToXContest waits for it.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UploadTest extends AppTestCase {

    ListView open() {
        FlightList list = Robolectric.buildActivity(FlightList.class).setup().get();
        idle();
        return (ListView) list.findViewById(R.id.listView1);
    }

    /** The message of the last dialog shown, the progress dialogs aside. */
    static String message() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first, skipping progress dialogs; returns "" when no such dialog was
        // shown.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (!(shown.get(i) instanceof ProgressDialog) && shown.get(i) instanceof AlertDialog)
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
        return "";
    }

    static String info(ListView lv) {
        return ((TextView) lv.getChildAt(0).findViewById(R.id.filename)).getText().toString();
    }

    /** Sends to XContest from the menu and waits for the result dialog the worker thread shows. */
    static void sendToXContest(ListView lv) throws InterruptedException {
        choose(lv, 0, "Send to XContest");
        // "sen" occurs in both "successfully sent" and "Error sending", so the wait ends on either
        // result.
        waitFor("the upload's result", () -> message().contains("sen"));
    }

    @Test
    public void xcontestUploadMarksTheRowAndOpensTheFlight() throws Exception {
        prefs().edit().putString("xcontestUser", "pilot").putString("xcontestPassword", "secret")
                .putString("1_vname", "Rush 5").commit();
        // A one-fix track, so duration is 00:00 and MaxH is 1000 m.
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        ListView lv = open();
        sendToXContest(lv);

        assertEquals("successfully sent", message());
        // The .xco file next to the track records the upload and drives the row suffix and menu
        // change below.
        assertTrue(new File(files, "2016_07_14_1030_1_0.xco").exists());
        assertEquals("(00:00) MaxH: 1000 m - XC", info(lv));
        assertFalse(titles(openMenu(lv, 0)).contains("Send to XContest"));
        choose(lv, 0, "View on XContest");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The flight's page is the xcontest.url property with "/upload" replaced by "/flight/".
        assertTrue(view.getDataString().startsWith(System.getProperty("xcontest.url").replace("/upload", "/flight/")));
        String flight = new String(new URL(view.getDataString()).openStream().readAllBytes());
        // The fetched flight starts with the glider name stored under "1_vname", then a header
        // line, then the B record from the track.
        assertTrue(flight.startsWith("Glider: Rush 5\nAXXX001\nB103000"));
    }

    @Test
    public void xcontestRefusesAWrongPassword() throws Exception {
        prefs().edit().putString("xcontestUser", "pilot").putString("xcontestPassword", "wrong").commit();
        track("2016_07_14_1030_1_0", b("103000", 46.5, 7.5, 1000));
        ListView lv = open();
        sendToXContest(lv);

        assertEquals("Error sending", message());
        // No " - XC" suffix and the Send entry remains, so a failed upload can be tried again.
        assertEquals("(00:00) MaxH: 1000 m", info(lv));
        assertTrue(titles(openMenu(lv, 0)).contains("Send to XContest"));
    }

    @Test
    public void xcglobeUploadOffersTheFlightsPage() throws Exception {
        prefs().edit().putString("xcglobeUser", "pilot").putString("xcglobePassword", "secret").commit();
        track("2016_07_14_1030_2_0", b("103000", 46.5, 7.5, 1000));
        ListView lv = open();
        choose(lv, 0, "Send to XCglobe");

        assertEquals("successfully sent", message());
        assertFalse(titles(openMenu(lv, 0)).contains("Send to XCglobe"));
        choose(lv, 0, "View on XCglobe");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // As with XContest, the page is the upload URL with "/upload" replaced by "/flight/".
        assertTrue(view.getDataString().startsWith(System.getProperty("xcglobe.url").replace("/upload", "/flight/")));
    }

    @Test
    public void xcglobeRefusesATrackWithNoFix() throws Exception {
        prefs().edit().putString("xcglobeUser", "pilot").putString("xcglobePassword", "secret").commit();
        // A track with no fix records at all.
        track("2016_07_14_1030_2_0");
        ListView lv = open();
        choose(lv, 0, "Send to XCglobe");

        assertEquals("Error sending", message());
        // No .xcg file is written for a refused upload, so the Send entry remains.
        assertFalse(new File(files, "2016_07_14_1030_2_0.xcg").exists());
        assertTrue(titles(openMenu(lv, 0)).contains("Send to XCglobe"));
    }
}

package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.LiveTrack24Server;
import stubs.UploadServer;

/**
 * Set-up shared by the tests: AppSettings as in a new process, the app's context, AsyncTasks run inline, no network for osmdroid,
 * and the stand-ins from stubs/ started once and the app pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    Application app;
    File files;

    @Before
    public void setUpApp() throws Exception {
        // AppSettings' caches are static and outlive a test in the same JVM, so they are emptied
        // by name. The field names must match AppSettings.
        for (String cache : new String[] {"activitySettings", "lastTrackForUser"}) {
            Field field = AppSettings.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        app = RuntimeEnvironment.getApplication();
        // This must run before anything reads the preferences through AppSettings.
        AppSettings.SetContext(app);
        files = app.getExternalFilesDir(null);
        // AsyncTasks run inline on the calling thread, so XCglobe's get() returns without a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // With no active network, osmdroid fetches no map tiles while the map tests run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startStandIns();
    }

    /**
     * XContest and XCglobe accept "pilot"/"secret"; LiveTrack24 knows pilot (password secret) and
     * his friends bob, live a minute ago, and carl, last seen 15 minutes ago; dora, whose password
     * has characters that a URL reserves, is bob's friend too.
     */
    static synchronized void startStandIns() throws IOException {
        if (System.getProperty("xcontest.url") != null)
            return;
        // This has to be set before XContest and XCglobe load, because each reads its URL into a
        // static final field once. Port 0 lets the server pick a free port.
        System.setProperty("xcontest.url", new UploadServer("xcontest", 0, "pilot", "secret").uploadUrl());
        System.setProperty("xcglobe.url", new UploadServer("xcglobe", 0, "pilot", "secret").uploadUrl());
        File data = File.createTempFile("livetrack24", ".txt");
        write(data, "user pilot secret 100\nuser bob bobpw 200\nuser carl carlpw 300\n"
                + "user dora pa/ss?w#rd 400\nfriend pilot bob\nfriend pilot carl\nfriend dora bob\n"
                + "live bob 7001 46.5 7.5 1500 30 800 1 1 60\nlive carl 7002 46.6 7.6 1200 20 500 2 1 900\n");
        System.setProperty("livetrack24.api.url", new LiveTrack24Server(0, "APP_SECRET_PLACEHOLDER", data.getPath()).apiUrl());
    }

    static void write(File f, String text) throws IOException {
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("TTLiveTrack24", Context.MODE_PRIVATE);
    }

    /** An IGC B record: time, position and GPS altitude. */
    static String b(String hhmmss, double lat, double lon, int alt) {
        // Minutes are written in thousandths. For example, lat 46.5, lon 7.5, alt 1000 gives
        // "4630000N00730000EA0100001000", with the same altitude used as both pressure and GPS
        // altitude.
        return String.format(Locale.US, "B%s%02d%05d%c%03d%05d%cA%05d%05d\n", hhmmss,
                (int) Math.abs(lat), Math.round(Math.abs(lat) % 1 * 60000), lat < 0 ? 'S' : 'N',
                (int) Math.abs(lon), Math.round(Math.abs(lon) % 1 * 60000), lon < 0 ? 'W' : 'E', alt, alt);
    }

    /** Writes <name>.igc in the app's files folder: an A record, then the given B records. */
    File track(String name, String... fixes) throws IOException {
        File f = new File(files, name + ".igc");
        // An IGC file starts with its A record, so the fixes come after it.
        write(f, "AXXX001\n" + String.join("", fixes));
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads do. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Taps a row of the list and returns the context menu it opens (a dialog of menu items). */
    static AlertDialog openMenu(ListView lv, int row) {
        lv.performItemClick(lv.getChildAt(row), row, row);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles of the menu's visible items, in order. */
    static String titles(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++)
            s.append(((MenuItem) items.getItem(i)).getTitle()).append(';');
        return s.toString();
    }

    /** Taps a row and picks the menu item with that title. */
    static void choose(ListView lv, int row, String title) {
        AlertDialog menu = openMenu(lv, row);
        String[] visible = titles(menu).split(";");
        for (int i = 0; i < visible.length; i++) {
            if (visible[i].equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu " + titles(menu));
    }
}

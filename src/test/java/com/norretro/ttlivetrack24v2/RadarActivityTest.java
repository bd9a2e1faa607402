/*
 * Tests RadarActivity's map: the pilot's own marker, the live friends' markers and the dialog a
 * tap opens. It covers how the activity gets a location with a last known fix, a later update or
 * no permission, and checks that friend markers change only on the UI thread and that an empty
 * reply is not asked again at once. Friend markers differ from the own marker by having a title.
 * locations() grants the permissions and calls account(), which stores and loads the account and
 * returns the shadow LocationManager the tests fill.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class RadarActivityTest extends AppTestCase {

    static Location location(String provider) {
        Location l = new Location(provider);
        l.setLatitude(46.4);
        l.setLongitude(7.4);
        // The current time keeps the fix fresh.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The friends' markers: the markers with a title, the own position's has none. */
    static List<Marker> friends(MapView mapView) {
        List<Marker> markers = new ArrayList<Marker>();
        for (Overlay o : mapView.getOverlays())
            if (o instanceof Marker && ((Marker) o).getTitle() != null)
                markers.add((Marker) o);
        return markers;
    }

    ShadowLocationManager locations() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return account();
    }

    ShadowLocationManager account() {
        prefs().edit().putString("user", "pilot").putString("password", "secret").putBoolean("bNotifyLiveFriend", false).commit();
        // Loads the stored account into AppSettings before the activity reads it.
        AppSettings.GetLiveServiceSettings();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The radar started with a last known GPS fix. */
    ActivityController<RadarActivity> radarWithAFix() {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER));
        // setup() creates, starts and resumes the activity.
        return Robolectric.buildActivity(RadarActivity.class).setup();
    }

    /** Starts the radar, waits for the live friend's marker and taps it. */
    void showsTheLiveFriend(ActivityController<RadarActivity> radar, Runnable giveLocation) throws Exception {
        // giveLocation either creates the activity or delivers a fix, so the wait below covers
        // both ways.
        giveLocation.run();
        final MapView mapView = (MapView) radar.get().findViewById(R.id.mapview);
        waitFor("bob's marker", () -> !friends(mapView).isEmpty());
        // Pausing and stopping ends the polling, so the marker list can't change under the checks.
        radar.pause().stop();

        List<Marker> markers = friends(mapView);
        assertEquals(1, markers.size());
        Marker bob = markers.get(0);
        // The server's reply places bob at 46.5, 7.5.
        assertEquals(46.5, bob.getPosition().getLatitude(), 1e-9);
        assertEquals(7.5, bob.getPosition().getLongitude(), 1e-9);

        // osmdroid keeps the click listener in a private field, read by reflection so bob can be
        // tapped as the map would.
        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(bob)).onMarkerClick(bob, mapView);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Only the part before the delay is compared, since the delay depends on the current time.
        assertTrue(details, details.startsWith("Username= bob\nAltitude= 1500\nSpeed= 30\nAGL= 800\nDelay "));
    }

    @Test
    public void showsLiveFriendsAroundTheLastKnownLocation() throws Exception {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER));
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class);
        // Creating the activity is the location step here, so it starts from the last known fix.
        showsTheLiveFriend(radar, () -> radar.setup());
    }

    @Test
    public void waitsForALocationUpdateWhenNoneIsKnown() throws Exception {
        ShadowLocationManager locations = locations();
        // Only the network provider is on and nothing is known, so the activity must wait for an
        // update.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
        Thread.sleep(300);
        // After 300 ms there is still no friend marker, so nothing is polled before a location
        // arrives.
        assertTrue(friends((MapView) radar.get().findViewById(R.id.mapview)).isEmpty());
        // simulateLocation delivers a network fix to the listener the activity registered.
        showsTheLiveFriend(radar, () -> locations.simulateLocation(location(LocationManager.NETWORK_PROVIDER)));
    }

    /** The platform's rule that Robolectric's LocationManager leaves out: no location without a location permission. */
    @Implements(LocationManager.class)
    public static class ShadowLocationPermission extends ShadowLocationManager {
        static void check() {
            // Only ACCESS_COARSE_LOCATION is checked; without it both overridden calls throw
            // SecurityException.
            if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("no location permission");
        }

        @Implementation
        protected Location getLastKnownLocation(String provider) {
            check();
            return super.getLastKnownLocation(provider);
        }

        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            check();
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = ShadowLocationPermission.class)
    public void startsWithoutLocationPermissionAndAsksForIt() {
        // account() stores the account but grants no permission, so the shadow throws; the
        // activity must still start.
        account().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
        // The activity is expected to ask for the coarse location permission first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(radar.get()).getLastRequestedPermission().requestedPermissions[0]);
        radar.pause().stop();
    }

    @Test
    public void followsTheLocationBroadcastAfterAPause() {
        // The broadcast is sent after a pause and resume, so the receiver must be registered again
        // on resume.
        ActivityController<RadarActivity> radar = radarWithAFix().pause().resume();
        // The extras are strings, as the app's location broadcast carries them.
        app.sendBroadcast(new Intent(RadarActivity.INTENT_ACTION_LOCATIONCHANGED).putExtra("fly_status", 1)
                .putExtra("lat", "46.7").putExtra("lon", "7.8").putExtra("altitude", "1000").putExtra("vario", "0.5"));
        idle();
        Marker own = null;
        // The own marker is the one without a title; if several match, the last one wins.
        for (Overlay o : ((MapView) radar.get().findViewById(R.id.mapview)).getOverlays())
            if (o instanceof Marker && ((Marker) o).getTitle() == null)
                own = (Marker) o;
        radar.pause().stop();
        assertEquals(46.7, own.getPosition().getLatitude(), 1e-9);
        assertEquals(7.8, own.getPosition().getLongitude(), 1e-9);
    }

    boolean redrawn() {
        // Iterates a copy of the sent broadcasts.
        for (Intent sent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
            if (RadarActivity.INTENT_ACTION_INVALIDATEVIEW.equals(sent.getAction()))
                return true;
        return false;
    }

    @Test
    public void friendsMarkersChangeOnTheUiThreadOnly() throws Exception {
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
        MapView mapView = (MapView) radar.get().findViewById(R.id.mapview);
        // Delivering a fix directly starts a poll.
        radar.get().onLocationChanged(location(LocationManager.NETWORK_PROVIDER));
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the INVALIDATEVIEW broadcast that marks the end of the poll.
        while (!redrawn() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("the poll ends with the redraw broadcast", System.currentTimeMillis() < end);
        // No marker yet: the update is queued on the main looper, and idle() runs it, so markers
        // change only on the UI thread.
        assertTrue(friends(mapView).isEmpty());
        idle();
        radar.pause().stop();
        assertEquals(1, friends(mapView).size());
    }

    @Test
    public void aReplyWithoutAUserListIsAskedAgainOnlyAfterAPause() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with status 200 and the two-byte body "{}", counting the requests.
        server.createContext("/", exchange -> {
            polls.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        String api = System.getProperty("livetrack24.api.url");
        // Points the activity's LiveTrack24 API at this local server.
        System.setProperty("livetrack24.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ActivityController<RadarActivity> radar = radarWithAFix();
            waitFor("the first poll", () -> polls.get() > 0);
            Thread.sleep(500);
            radar.pause().stop();
            // After 500 ms more while still resumed, exactly one request was made: the empty reply
            // was not retried.
            assertEquals(1, polls.get());
        } finally {
            // Restores the property and the server whatever the outcome, so later tests see the
            // usual API.
            System.setProperty("livetrack24.api.url", api);
            server.stop(0);
        }
    }
}

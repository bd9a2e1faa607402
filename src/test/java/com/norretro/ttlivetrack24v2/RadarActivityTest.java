package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class RadarActivityTest extends AppTestCase {

    static Location location(String provider) {
        Location l = new Location(provider);
        l.setLatitude(46.4);
        l.setLongitude(7.4);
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
        prefs().edit().putString("user", "pilot").putString("password", "secret").putBoolean("bNotifyLiveFriend", false).commit();
        AppSettings.GetLiveServiceSettings();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Starts the radar, waits for the live friend's marker and taps it. */
    void showsTheLiveFriend(ActivityController<RadarActivity> radar, Runnable giveLocation) throws Exception {
        giveLocation.run();
        final MapView mapView = (MapView) radar.get().findViewById(R.id.mapview);
        waitFor("bob's marker", () -> !friends(mapView).isEmpty());
        radar.pause();

        List<Marker> markers = friends(mapView);
        assertEquals(1, markers.size());
        Marker bob = markers.get(0);
        assertEquals(46.5, bob.getPosition().getLatitude(), 1e-9);
        assertEquals(7.5, bob.getPosition().getLongitude(), 1e-9);

        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(bob)).onMarkerClick(bob, mapView);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Username= bob\nAltitude= 1500\nSpeed= 30\nAGL= 800\nDelay "));
    }

    @Test
    public void showsLiveFriendsAroundTheLastKnownLocation() throws Exception {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER));
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class);
        showsTheLiveFriend(radar, () -> radar.setup());
    }

    @Test
    public void waitsForALocationUpdateWhenNoneIsKnown() throws Exception {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
        Thread.sleep(300);
        assertTrue(friends((MapView) radar.get().findViewById(R.id.mapview)).isEmpty());
        showsTheLiveFriend(radar, () -> locations.simulateLocation(location(LocationManager.NETWORK_PROVIDER)));
    }
}

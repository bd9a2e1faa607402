/*
 * Shows a moving map centred on the user's own position, puts a marker on it for each live pilot
 * the LiveTrack24 API reports, and lets the user choose and keep the map's tile source. The own
 * position arrives by two routes: a broadcast receiver that reads fixes sent with
 * INTENT_ACTION_LOCATIONCHANGED, and the LocationListener callbacks wired up in onStart. onStart
 * also starts a background thread. Once m_currentLocation holds a fix, that thread sends the
 * command liveList/friends/1 and passes each user list to the UI thread, which adds, moves or
 * drops PilotMarker overlays. onStop stops that thread and the location updates, so each
 * onStart/onStop pair owns one thread and one receiver registration.
 */
package com.norretro.ttlivetrack24v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

public class RadarActivity extends Activity implements LocationListener {
	final String TAG = "RADAR";

	/**
	 * Action the receiver registered in onStart listens for; its extras carry fly_status, lat,
	 * lon, altitude, vario and cog.
	 */
	public static final String INTENT_ACTION_LOCATIONCHANGED = "com.norretro.ttlivetrack24v2.INTENT_ACTION_LOCATIONCHANGEDFREE";
	/**
	 * Broadcast by InvalidateView each time the polling thread queues a batch of pilot markers for
	 * the UI thread.
	 */
	public static final String INTENT_ACTION_INVALIDATEVIEW = "com.norretro.ttlivetrack24v2.INTENT_ACTION_INVALIDATEVIEW";

	/**
	 * HMAC key that otpReply signs each question with; appKey goes into every request as the /ak/
	 * segment.
	 */
	private final String appSecret = "YOUR_APP_SECRET";
	private final String appKey = "YOUR_APP_KEY";
	private final String g_api_url = "https://api.livetrack24.com/api/v2/op/";
	/**
	 * Question for the next one-time password; callLiveTrack24 replaces it whenever a reply
	 * carries "qwe", so the next call answers the server's latest question.
	 */
	private String g_otpQuestion = "98d89cafa872ccdc";
	/**
	 * User token sent as /ut/ on relogin calls and overwritten by any "ut" found in a reply.
	 */
	private String g_ut = "g_ut";
	private MapView mapView;
	private MapController mapController;

	private Marker mMyLocationMarker;
	/**
	 * Set only by onLocationChanged; the polling thread waits until it is non-null before it
	 * queries the server.
	 */
	private Location m_currentLocation = null;

	private String type = "";

	private ImageButton ButtonSelectTileSource;
	private LocationManager lm = null;
	/**
	 * True only while requestLocationUpdates is active, so onStop removes the updates only when
	 * onStart registered them.
	 */
	private boolean bLocationRequested = false;

	private Livetrack24Thread theLivetrack24Thread = null;

	ArrayList<OverlayItem> overlayItemArray;
	ArrayList<OverlayItem> overlayCurrentPositionArray;

	long flystarttime = 0;
	Time flySMSTime = new Time();

	Intent trackingIntent = null;
	private String lat = "";
	private String lon = "";
	private String Altitude = "";
	private int fly_status = 0;
	private String vario = "";
	private float cog = 0;

	/**
	 * Runs on the main thread for each location broadcast: it stores the raw extras, then moves
	 * the own-position marker and centres and turns the map. It does not set m_currentLocation, so
	 * these fixes alone never release the polling thread.
	 */
	private BroadcastReceiver myServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			GeoPoint P;
			Bundle extras = intent.getExtras();
			fly_status = extras.getInt("fly_status");
			lat = extras.getString("lat");
			lon = extras.getString("lon");
			Altitude = extras.getString("altitude");
			vario = extras.getString("vario");
			cog = extras.getFloat("cog");

			// A lat or lon that does not parse as a number drops the whole update and leaves
			// marker and map where they were, although the fields above already hold the new
			// strings.
			try {
				P = new GeoPoint(Double.parseDouble(lat.trim()),
						Double.parseDouble(lon.trim()));
			} catch (NumberFormatException e) {
				return;
			}

			mMyLocationMarker.setPosition(P);

			mapView.setMapOrientation(-cog);
			mapController.setCenter(P);
			mapController.animateTo(P);

		}
	};

	/**
	 * The index follows the order of the chooser's items: 0 OpenTopo, 1 HikeBikeMap, 2 Mapnik,
	 * then 3 to 5 for Mapbox streets, satellite and hybrid. Any other value, such as -1 or 6,
	 * falls back to OpenTopo and stores 0, so the stored index always lies in 0..5.
	 */
	private void setTileSource(int iSelectedTileSource) {
		int iSelectedNewTileSource = 0;

		if (iSelectedTileSource == 0) {
			iSelectedNewTileSource = 0;
			mapView.setTileSource(TileSourceFactory.OpenTopo);
		} else if (iSelectedTileSource == 1) {
			iSelectedNewTileSource = 1;
			mapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
		} else if (iSelectedTileSource == 2) {
			iSelectedNewTileSource = 2;
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		} else if (iSelectedTileSource == 3) {
			// The three Mapbox choices differ only in map id; each builds a new tile source with
			// the same access token.
			MapBoxTileSource tileSource = new MapBoxTileSource();
			tileSource
					.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
			tileSource.setMapboxMapid("mapbox.streets");
			mapView.setTileSource(tileSource);
			iSelectedNewTileSource = 3;
		} else if (iSelectedTileSource == 4) {
			{
				MapBoxTileSource tileSource = new MapBoxTileSource();
				tileSource
						.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
				tileSource.setMapboxMapid("mapbox.satellite");
				mapView.setTileSource(tileSource);
			}
			iSelectedNewTileSource = 4;
		} else if (iSelectedTileSource == 5) {
			MapBoxTileSource tileSource = new MapBoxTileSource();
			tileSource
					.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
			tileSource.setMapboxMapid("mapbox.streets-satellite");
			mapView.setTileSource(tileSource);
			iSelectedNewTileSource = 5;
		} else {
			mapView.setTileSource(TileSourceFactory.OpenTopo);
			iSelectedNewTileSource = 0;
		}

		// commit writes at once; onCreate and the chooser dialog read this key back and default to
		// 0 when it is absent.
		SharedPreferences mPrefs = getSharedPreferences("TTLiveTrack24", 0);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("currentMapRadarIndex", iSelectedNewTileSource);
		ed.commit();
	}

	// Hex functions
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. For the byte 0xAF, v is
	 * 175, v >>> 4 is 10 giving 'A', and v & 0x0F is 15 giving 'F'. The & 0xFF stops a negative
	 * byte from sign-extending into an index above 15. An empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	// Returns a JSONObject of our query
	// Queue a login if needed
	JSONObject callLiveTrack24(String query, boolean relogin) {
		// Live 24 API Parameters
		// ut Set by app and returned by server as unique identifier per user
		// (g_ut)
		// is maintained between calls until a relogin is needed
		// di some short identifier for the device
		// ak The App's unique key obtained from Live24
		// vc The OTP reply
		// qwe the 16 character question (maintained between calls until a
		// relogin is needed)

		JSONObject mylivetrack24Info = null;
		try {

			// The URL is g_api_url + query + /ak/appKey + /vc/answer, and relogin calls also
			// append /di/ and /ut/; e.g. the query "liveList/friends/1" becomes
			// ".../op/liveList/friends/1/ak/<key>/vc/<16 hex digits>".
			String command = g_api_url + query;
			command += "/ak/" + appKey;
			// Calculate One time password qwe
			String otpAnswer = otpReply(g_otpQuestion);
			// Construct our query with verification code vc
			command += "/vc/" + otpAnswer;
			String response;

			if (relogin) {
				// repeated calls carry the device identifier and the user token
				command += "/di/" + "Android";
				command += "/ut/" + g_ut;

			}

			response = HTTPGet(command);

			if (response == "") {
				Log.d(TAG, "Empty response from server");
				return null;
			}

			// A reply that is not JSON, or a field of the wrong type, ends in the JSONException
			// handler below and yields null instead of a partial object.
			mylivetrack24Info = new JSONObject(response);
			// copy across new user token and otp question for next exchange
			// (to
			// error check)
			if (mylivetrack24Info.has("ut")) {
				g_ut = mylivetrack24Info.getString("ut");
			}

			// The new question has to be stored before the retries below, because the nested call
			// computes its /vc/ from g_otpQuestion and so answers the question the server just
			// sent.
			if (mylivetrack24Info.has("qwe")) {
				g_otpQuestion = mylivetrack24Info.getString("qwe");
			}

			// Only the outer call handles "newqwe" and "reLogin". Nested calls pass relogin =
			// true, so the recursion is at most two levels deep and cannot loop.
			if (!relogin) {
				// check if we need to repeat the call
				if (mylivetrack24Info.has("newqwe"))
				{
					// The retried reply is then checked for "reLogin" below as well, so one outer
					// call can make up to four requests: the original, the retry, the login and
					// the query again.
					if (mylivetrack24Info.getInt("newqwe") == 1) {
						// relogin again
						mylivetrack24Info = callLiveTrack24(query, true);
						// did things go wrong?
						if (mylivetrack24Info == null) {
							return null;
						}
					}
				}

				if (mylivetrack24Info.has("reLogin")) {
					if (mylivetrack24Info.getInt("reLogin") == 1) {

						// each one a path segment: characters that a URL reserves are encoded
						String usernamepassword = "login/username/" + Uri.encode(AppSettings.getuser()) + "/pass/" + Uri.encode(AppSettings.getpassword());
						// The login reply replaces mylivetrack24Info; if it lacks "ut", the method
						// returns that login reply without repeating the query.
						mylivetrack24Info = callLiveTrack24(usernamepassword,
								true);
						if (mylivetrack24Info == null)
							return null;

						// copy across new user token for next exchange (to
						// error check)
						if (mylivetrack24Info.has("ut")) {
							g_ut = mylivetrack24Info.getString("ut");
							// The repeated query carries the fresh token, since the relogin branch
							// appends g_ut.
							mylivetrack24Info = callLiveTrack24(query, true);
							// did things go wrong?
							if (mylivetrack24Info == null) {
								return null;
							}
						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return mylivetrack24Info;
	}

	String HTTPGet(String url) {
		// the password of a login request is masked in the log
		Log.d(TAG, "HTTPGet" + url.replaceAll("/pass/[^/]*", "/pass/***"));

		DefaultHttpClient httpClient = null;
		try {

			HttpGet httpGet = new HttpGet(url);

			// Create a local instance of HTTP client
			HttpParams httpParameters = new BasicHttpParams();
			httpClient = new DefaultHttpClient(httpParameters);

			// Set resp timeout
			int timeoutConnection = 5000;
			// Both timeouts are 5000 ms, one for connecting and one for waiting on socket reads,
			// so a stalled server ends in "" after five seconds without progress.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set socket timeout
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// execute get
			HttpResponse response = httpClient.execute(httpGet);
			// The entity is read fully into a String before the finally block shuts the connection
			// manager down.
			return EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// one client a call: its connection closes with it
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/**
	 * The answer is the first 16 characters, lowercased, of the hex HMAC-SHA256 of the question
	 * keyed with appSecret: the 32-byte digest gives 64 hex digits, of which 16 remain. Both
	 * strings become bytes in the platform's default charset. Either crypto exception yields "",
	 * which still goes into the URL as an empty /vc/ segment.
	 */
	String otpReply(String otpQuestion) {
		try {
			Mac mac;
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appSecret.getBytes(), "HmacSHA256"));
			byte[] encryptedStr = mac.doFinal(otpQuestion.getBytes());
			String str = bytesToHex(encryptedStr);
			str = str.substring(0, 16);
			return str.toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Called by the polling thread after it queues each marker update on the UI thread.
	 */
	private void InvalidateView() {
		Intent Invalidateintent = new Intent();
		Invalidateintent.setAction(INTENT_ACTION_INVALIDATEVIEW);
		sendBroadcast(Invalidateintent);
	}

	/**
	 * Sets up the map at zoom 7, the tile chooser, the own-position marker and the saved tile
	 * source; location updates and polling start later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radar);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// "type" comes from the launching intent; without extras it stays "".
			type = extras.getString("type");
		}

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapController = (MapController) mapView.getController();
		mapController.setZoom(7);

		ButtonSelectTileSource = (ImageButton) findViewById(R.id.imageButtonSelectTileSource);
		// The chooser opens with the stored index checked. Picking the same entry only closes the
		// dialog; any other entry is applied and stored through setTileSource.
		ButtonSelectTileSource.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences mPrefs = getSharedPreferences("TTLiveTrack24",
						0);
				final int currentMapRadarIndex = mPrefs.getInt(
						"currentMapRadarIndex", 0);

				final CharSequence[] items = { "OPEN TOPO", "HIKEBIKEMAP",
						"MAPNIK OSM", "MAPBOX", "MAPBOX SATELLITE",
						"MAPBOX HYBRID" };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						RadarActivity.this);
				builder.setTitle("Choose Map");
				builder.setSingleChoiceItems(items, currentMapRadarIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								if (item != currentMapRadarIndex) {
									setTileSource(item);
								}
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}

		});

		overlayItemArray = new ArrayList<OverlayItem>();
		overlayCurrentPositionArray = new ArrayList<OverlayItem>();

		{
			// This marker is not a PilotMarker, so the thread's scans and removal pass leave it
			// alone.
			mMyLocationMarker = new Marker(mapView);
			mMyLocationMarker.setIcon(getResources().getDrawable(
					R.drawable.person));
			mapView.getOverlays().add(mMyLocationMarker);
		}

		SharedPreferences mPrefs = getSharedPreferences("TTLiveTrack24", 0);
		int currentMapRadarIndex = mPrefs.getInt("currentMapRadarIndex", 0);
		// setTileSource resets a stored index that is out of range to 0.
		setTileSource(currentMapRadarIndex);
		mapView.setTilesScaledToDpi(true);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		bLocationRequested = false;

	}

	/**
	 * Each start registers the receiver and starts a fresh polling thread, both before the
	 * permission check, so they run even without a location permission. The position then comes
	 * from the last known fix or, failing that, from network updates.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "RadarActivity: onStart()");

		IntentFilter myIntentFilter = new IntentFilter(
				INTENT_ACTION_LOCATIONCHANGED);
		registerReceiver(myServiceReceiver, myIntentFilter);

		theLivetrack24Thread = new Livetrack24Thread();
		theLivetrack24Thread.start();

		Location bestLocation = null;
		Location networkLocation = null;

		// getting GPS status
		boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Request codes 4 and 5 identify the two requests. requestPermissions returns at once, so
		// the combined check below still sees the state from before the prompt.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat
					.requestPermissions(
							this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							4);

		}
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat
					.requestPermissions(
							this,
							new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
							5);

		}
		// without a location permission the location calls throw: the next start reads it
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// if GPS Enabled get lat/long using GPS Services
		if (isGPSEnabled) {
			bestLocation = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (isNetworkEnabled) {
			networkLocation = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// With no cached fix from either provider, only network updates are requested, at least 10
		// s and 10 m apart. The first update reaches onLocationChanged and so lets the polling
		// thread start querying.
		if ((bestLocation == null) && (networkLocation == null)) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					10 * 1000 /* 10sec */, 10 /* 10m */, this);
			bLocationRequested = true;
		} else {
			// the GPS fix takes precedence over the network one
			if (bestLocation == null) {
				bestLocation = networkLocation;
			}
			// Calling the listener directly feeds the cached fix through the same path as a live
			// update, which sets m_currentLocation.
			onLocationChanged(bestLocation);
		}

	}

	// the counterpart of onStart, which starts them again
	@Override
	protected void onStop() {
		// The thread reads the flag only at the top of its loop, so it may still finish a request
		// and up to 13 s of sleep after the activity stops.
		theLivetrack24Thread.stopThread = true;

		if (bLocationRequested) {
			lm.removeUpdates(RadarActivity.this);
		}
		bLocationRequested = false;

		// A failed unregister is ignored, e.g. when the receiver is not registered.
		try {
			unregisterReceiver(myServiceReceiver);
		} catch (Exception ex) {
		}

		Log.d(TAG, "RadarActivity: onStop()");
		super.onStop();
	}

	/**
	 * Runs for the cached fix from onStart and for network updates; the first call releases the
	 * waiting polling thread.
	 */
	@Override
	public void onLocationChanged(Location location) {
		m_currentLocation = location;
		double dLatitude = m_currentLocation.getLatitude();
		double dLongitude = m_currentLocation.getLongitude();

		GeoPoint P = new GeoPoint(dLatitude, dLongitude);
		Log.d(TAG, "lat:" + P.getLatitude() + " lon " + P.getLongitude());

		mapController.setCenter(P);
		mapController.animateTo(P);
		mMyLocationMarker.setPosition(P);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Loops until stopThread is set. While there is no fix it checks every 200 ms; after that it
	 * requests the friends live list, hands any user list to the UI thread and sleeps. A null
	 * result waits 10 s before the next try.
	 */
	private class Livetrack24Thread extends Thread {
		/**
		 * volatile so that the write made by onStop on the main thread is seen by this loop.
		 */
		public volatile boolean stopThread = false;

		@Override
		public void run() {
			while (!stopThread) {
				try {
					if (m_currentLocation == null) {
						Thread.sleep(200);
						continue;
					}
					String strCommand = "liveList" + "/" + "friends" + "/1";
					Log.d(TAG, "strCommandt : "+strCommand);
					JSONObject jsonobj = new LiveTrack24InfoAPIv2().callLiveTrack24(strCommand, false);
					if (jsonobj == null) {
						// no reply: ask again after a pause
						Thread.sleep(10000);
						continue;
					}

					if (jsonobj.has("userlist")) {
						Log.d(TAG, "JSONObject : " + jsonobj.toString());

						JSONArray theJSONArray = jsonobj
								.getJSONArray("userlist");
						Log.d(TAG,
								"userlist count : "
										+ Integer.toString(theJSONArray
												.length()));

						// Current time in epoch seconds, taken once per reply and used for both
						// the skip test and the removal pass.
						int epochTime = (int) (System.currentTimeMillis() / 1000L);

						// the markers are the map's overlays, which only the UI thread may change
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									for (int i = 0; i < theJSONArray.length(); i++) {
										double lat, lon, alt, sog, agl;
										int lastTM;
										String userID, username;
										int category, isFlight, isLiveDB;

										JSONObject theJSONObject = theJSONArray
												.getJSONObject(i);

										// A missing field makes getDouble or getInt throw; the
										// catch below then ends the whole pass, so later entries
										// are not processed and the removal loop does not run.
										lat = theJSONObject.getDouble("lat");
										lon = theJSONObject.getDouble("lon");
										alt = theJSONObject.getDouble("alt");
										sog = theJSONObject.getDouble("sog");
										agl = theJSONObject.getDouble("agl");
										lastTM = theJSONObject.getInt("lastTM");
										userID = theJSONObject.getString("userID");
										username = theJSONObject.getString("username");
										category = theJSONObject.getInt("category");
										isFlight = theJSONObject.getInt("isFlight");
										isLiveDB = theJSONObject.getInt("isLiveDB");

										// skip pilots not live or silent for more than 5 minutes
										if ((isLiveDB == 0)
												|| ((epochTime - lastTM) > 300)) {
											// With epochTime 1000, a lastTM of 650 is 350 s old
											// and is skipped, while 720 is 280 s old and is kept.
											continue;
										}

										GeoPoint P = new GeoPoint(lat, lon);

										// itterate over the current users and find if a
										// marker exists

										boolean markexists = false;

										// A linear scan of all overlays, matched on userID; a
										// found marker is moved and its figures refreshed, so each
										// userID keeps one marker across polls.
										for (int j = 0; j < mapView.getOverlays()
												.size(); j++) {
											if (mapView.getOverlays().get(j) instanceof PilotMarker) {
												PilotMarker marker = (PilotMarker) mapView
														.getOverlays().get(j);

												if (marker.userID.equals(userID)) {
													markexists = true;
													marker.setPosition(P);
													marker.agl = agl;
													marker.alt = alt;
													marker.lastTM = lastTM;
													marker.sog = sog;
													marker.setImage(getResources()
															.getDrawable(
																	R.drawable.close));
													break;
												}
											}
										}

										if (markexists == false) {
											Drawable icon;

											// Category 16502 is shown with the icon of 16501.
											if (category == 16502) {
												category = 16501;
											}

											// Categories without a case fall back to
											// R.drawable.close.
											switch (category) {
											case 1:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_1);
												break;
											case 2:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_2);
												break;

											case 4:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_4);
												break;

											case 8:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_8);
												break;

											case 16:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_16);
												break;

											case 32:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_32);
												break;

											case 64:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_64);
												break;

											case 128:
												icon = getResources().getDrawable(
														R.drawable.icon_cat_128);
												break;

											case 16388:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16388);
												break;

											case 16385:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16385);
												break;
											case 16386:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16386);
												break;
											case 17100:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_17100);
												break;
											case 17101:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_17101);
												break;
											case 16400:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16400);
												break;
											case 16401:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16401);
												break;
											case 16402:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16402);
												break;
											case 16403:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16403);
												break;
											case 16500:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16500);
												break;
											case 16501:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16501);
												break;
											case 16502:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16502);
												break;
											case 16600:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16600);
												break;
											case 16601:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16601);
												break;
											case 16602:
												icon = getResources()
														.getDrawable(
																R.drawable.icon_cat_16601);
												break;

											default:
												icon = getResources().getDrawable(
														R.drawable.close);
												break;
											}

											PilotMarker pAreaMarker = new PilotMarker(
													mapView);

											pAreaMarker.setPosition(P);
											pAreaMarker.setIcon(icon);
											pAreaMarker.setTitle(username);

											pAreaMarker.agl = agl;
											pAreaMarker.alt = alt;
											pAreaMarker.lastTM = lastTM;
											pAreaMarker.sog = sog;
											pAreaMarker.userID = userID;
											pAreaMarker.username = username;

											// A tap shows a dialog with username, altitude, speed,
											// AGL and the seconds since lastTM; e.g. a lastTM 100
											// s old prints "Delay 100", and %.0f rounds an
											// altitude of 1234.6 to 1235. Returning true marks the
											// tap as handled.
											pAreaMarker
													.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
														@Override
														public boolean onMarkerClick(Marker marker, MapView mapview) {
															PilotMarker pilotmarker = (PilotMarker) marker;
															Log.d("RADAR", "onMarkerClick");
															String userid = pilotmarker.userID;

															int secsago = (int) (System.currentTimeMillis() / 1000L) - pilotmarker.lastTM;

															String eleString = String.format(
																	"Username= %s\nAltitude= %.0f\nSpeed= %.0f\nAGL= %.0f\nDelay %d",
																	pilotmarker.username, pilotmarker.alt, pilotmarker.sog,
																	pilotmarker.agl, secsago);
															AlertDialog.Builder dialog = new AlertDialog.Builder(
																	RadarActivity.this);

															dialog.setMessage(eleString);
															dialog.setTitle("UserID: " + userid);
															dialog.setPositiveButton("OK", null);
															dialog.setCancelable(true);
															dialog.create().show();

															marker.showInfoWindow();
															return true;
														}
													});

											mapView.getOverlays().add(pAreaMarker);
										}

									}

									// drop markers of pilots silent for more than 5 minutes
									for (int j = mapView.getOverlays().size() - 1; j >= 0; j--) {
										// Walking backwards means remove(j) shifts only entries
										// already visited. A pilot missing from this reply keeps
										// its marker until the stored lastTM is more than 300 s
										// older than epochTime.
										if (mapView.getOverlays().get(j) instanceof PilotMarker) {
											if (((epochTime - ((PilotMarker) mapView
													.getOverlays().get(j)).lastTM) > 300)) {
												mapView.getOverlays().remove(j);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						// Sent right after the Runnable is queued, not after it has run.
						InvalidateView();
					}
					// the same pause after a reply without a user list
					Thread.sleep(10000);
					Thread.sleep(3000);

				} catch (InterruptedException e) {
					// An InterruptedException or JSONException skips the remaining sleeps, and the
					// loop goes straight back to the stopThread test.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Marker that holds the fields the thread copies from each userlist entry. lastTM is the
	 * entry's last report time in epoch seconds; the removal pass and the click dialog both
	 * subtract it from the current time.
	 */
	private static class PilotMarker extends Marker {
		double agl;
		double alt;
		int lastTM;
		double sog;
		String userID;
		String username;

		/**
		 * Class constructor
		 */
		public PilotMarker(MapView mMapView) {
			super(mMapView);
		}

	}

}

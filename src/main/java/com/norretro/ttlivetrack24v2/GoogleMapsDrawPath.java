/*
 * Shows a recorded flight track on an osmdroid map. onCreate restores the saved tile source, reads
 * the IGC file path from the launching intent, and calls getTrackPoints, which parses every B
 * record into a GeoPoint and centres the map near the last fix. The points become a red Polyline
 * overlay. setTileSource is the only writer of the "currentMapIndex" preference, and the
 * map-picker dialog reads it back. getTrackPoints2 parses the file the same way but collects the
 * fixes into a PathOverlay.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polyline;

public class GoogleMapsDrawPath extends Activity {
 
	private MapView mapView;
	private MapController mapController;
	/**
	 * Stays null when the launching intent carries no extras; the file readers build a File from
	 * it directly.
	 */
	private String igc_filePath=null;
	private ImageButton ButtonSelectTileSource;

	/**
	 * Index order matches the labels in the picker dialog: 0 OpenTopo, 1 HikeBikeMap, 2 Mapnik, 3
	 * to 5 MapBox streets, satellite and hybrid. Every call stores the index, so the last choice
	 * is restored on the next start.
	 */
	private void setTileSource(int index){
        if (index==0) {
            mapView.setTileSource(TileSourceFactory.OpenTopo);
        }
        else if (index==1) {
            mapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        }
        else if (index==2) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
        }
        else if (index==3) {
            // Each MapBox choice builds a fresh MapBoxTileSource that differs only by map id.
            MapBoxTileSource MapBoxSrc = new MapBoxTileSource();
            MapBoxSrc.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
            MapBoxSrc.setMapboxMapid("mapbox.streets");
            mapView.setTileSource(MapBoxSrc);
        }
        else if (index==4) {
            MapBoxTileSource MapBoxSrc = new MapBoxTileSource();
            MapBoxSrc.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
            MapBoxSrc.setMapboxMapid("mapbox.satellite");
            mapView.setTileSource(MapBoxSrc);
        }
        else if (index==5) {
            MapBoxTileSource MapBoxSrc = new MapBoxTileSource();
            MapBoxSrc.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
            MapBoxSrc.setMapboxMapid("mapbox.streets-satellite");
            mapView.setTileSource(MapBoxSrc);
        }
        else {
            // Any other index, for example a stored 7, falls back to OpenTopo and stores 0, so a
            // bad value is not kept.
            mapView.setTileSource(TileSourceFactory.OpenTopo);
            index = 0;
        }
        // saves preference, so it is loaded when app is restarted
        SharedPreferences settings = getSharedPreferences("TTLiveTrack24", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("currentMapIndex", index);
        // commit writes synchronously and returns only after the preference is stored.
        editor.commit();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

        ButtonSelectTileSource = (ImageButton) findViewById(R.id.imageButtonSelectTileSource);
        ButtonSelectTileSource.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("TTLiveTrack24", 0);
                // Read again on each click so the dialog pre-selects whatever setTileSource stored
                // last.
                final int currentMapIndex = settings.getInt("currentMapIndex", 0);
                String[] tileSources = {"OPEN TOPO", "HIKEBIKEMAP", "MAPNIK OSM", "MAPBOX", "MAPBOX SATELLITE","MAPBOX HYBRID"};
                AlertDialog.Builder builder = new AlertDialog.Builder(GoogleMapsDrawPath.this);
                builder.setTitle("Choose Map");
                builder.setSingleChoiceItems(tileSources, currentMapIndex,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Choosing the entry that is already active just closes the dialog
                                // without rebuilding the tile source.
                                if (which!=currentMapIndex)
                                    setTileSource(which);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

		//Retrieve the value
		Bundle extras = getIntent().getExtras();
		if(extras !=null) {
			igc_filePath = extras.getString("igc_filePath");
		}
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		// mapController must be set before getTrackPoints runs, because that method centres the
		// map through it.
		mapController = (MapController) mapView.getController();
		mapController.setZoom(10);
        SharedPreferences settings = getSharedPreferences("TTLiveTrack24", 0);
        int currentmapindex = settings.getInt("currentMapIndex", 0);
        // Reapplies the stored index, which also writes it back; a corrupt value is reset to 0
        // here.
        setTileSource(currentmapindex);
        mapView.setTilesScaledToDpi(true);
		
		//----Polyline Experiment
		ArrayList<GeoPoint> allpoints = getTrackPoints();

		Polyline polylineOverlay = new Polyline();
		polylineOverlay.setTitle("Track");
		polylineOverlay.setSubDescription(Polyline.class.getCanonicalName());
		polylineOverlay.setWidth(20);
		polylineOverlay.setColor(Color.rgb(255, 0, 0));
		polylineOverlay.setPoints(allpoints);
		mapView.getOverlayManager().add(polylineOverlay);
	
	}
	
	/**
	 * Returns fixes in file order. An IOException, including a missing file, or a ParseException
	 * stops reading and returns the points collected so far. The map is centred only when the
	 * whole file has been read.
	 */
	ArrayList<GeoPoint> getTrackPoints(){

        ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		//Read out field
		double flightpathLatitude=0.0;
		double flightpathLongitude=0.0;

		double minLat=1e99;
		double maxLat=-1e99;
		double minLon=1e99;
		double maxLon=-1e99;
		
		File file = new File(igc_filePath);
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;
			
		    while((line =  br.readLine())!=null){//ROW WHILE
		    	// Only B (fix) records are used; header and other record types are skipped.
		    	if (line.startsWith("B")) {//IGC NMEA SENTENCE
		    		String timeUTC = line.substring(1,7);

                    // Fixed columns: time 1 to 6, latitude DDMMmmm plus N or S, longitude DDDMMmmm
                    // plus E or W. For example, "4728123N" gives 47 + (28 + 123/1000)/60 ≈
                    // 47.46872, and "00832456W" gives -(8 + 32.456/60) ≈ -8.54093.
                    int Lat1 = Integer.parseInt(line.substring(7, 9));
                    int Lat2 = Integer.parseInt(line.substring(9, 11));
                    int Lat3 = Integer.parseInt(line.substring(11, 14));
                    char NorthSouth = line.charAt(14);
                    int Lon1 = Integer.parseInt(line.substring(15, 18));
                    int Lon2 = Integer.parseInt(line.substring(18, 20));
                    int Lon3 = Integer.parseInt(line.substring(20, 23));
                    char EastWest = line.charAt(23);
                    // Any B line shorter than 30 characters throws
                    // StringIndexOutOfBoundsException, and a non-digit throws
                    // NumberFormatException. Neither is caught here, so either one leaves
                    // onCreate.
                    int FixValidity = Integer.parseInt(line.substring(25, 30));

					//Extract Data
                    flightpathLatitude = Lat1 + (Lat2 + Lat3 / 1000.0) / 60.0;
                    flightpathLatitude = NorthSouth == 'N' ? flightpathLatitude : -flightpathLatitude;
                    flightpathLongitude = Lon1 + (Lon2 + Lon3 / 1000.0) / 60.0;
                    flightpathLongitude = EastWest == 'E' ? flightpathLongitude : -flightpathLongitude;

					DateFormat df = new SimpleDateFormat("HHmmss");
					// The parsed time is not kept. This call matters only because a malformed time
					// throws ParseException, which ends the read loop.
					df.parse(timeUTC);
					minLon=(minLon>flightpathLongitude)?flightpathLongitude:minLon;
					maxLon=(maxLon<flightpathLongitude)?flightpathLongitude:maxLon;
					minLat=(minLat>flightpathLatitude)?flightpathLatitude:minLat;
					maxLat=(maxLat<flightpathLatitude)?flightpathLatitude:maxLat;
					GeoPoint geoPoint = new GeoPoint(flightpathLatitude, flightpathLongitude);
					geoPoints.add(geoPoint);
		    	}//IGC NMEA SENTENCE
		    }//ROW WHILE

			// center near the last track point
			GeoPoint centerPoint=new GeoPoint((int)((flightpathLatitude+0.1)*1e6), (int)((flightpathLongitude-0.15)*1e6));
			// Uses the integer microdegree constructor and shifts 0.1° north and 0.15° west of the
			// last fix. A last fix of 47.46872, 8.54093 gives 47568720, 8390930. With no B records
			// both coordinates stay 0.0, so the map centres on 0.1, -0.15.
			mapController.setCenter(centerPoint);
			mapController.animateTo(centerPoint);
		} catch (IOException ex) {
		} catch (ParseException e) {
		}
	
		return geoPoints;
	}
	
	/**
	 * Same parsing and centring as getTrackPoints, but it feeds each fix straight into a red
	 * PathOverlay. Errors end reading the same way and return the overlay built so far.
	 */
	PathOverlay getTrackPoints2(){
		PathOverlay czPathOverlay = new PathOverlay(Color.RED, this.getBaseContext());

		//Read out field
		double flightpathLatitude=0.0;
		double flightpathLongitude=0.0;
		
		double minLat=1e99;
		double maxLat=-1e99;
		double minLon=1e99;
		double maxLon=-1e99;
		
		File file = new File(igc_filePath);
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;

		    while((line =  br.readLine())!=null){//ROW WHILE
		    	if (line.startsWith("B")) {//IGC NMEA SENTENCE
		    		String timeUTC = line.substring(1,7);

                    int Lat1 = Integer.parseInt(line.substring(7, 9));
                    int Lat2 = Integer.parseInt(line.substring(9, 11));
                    int Lat3 = Integer.parseInt(line.substring(11, 14));
                    char NorthSouth = line.charAt(14);
                    int Lon1 = Integer.parseInt(line.substring(15, 18));
                    int Lon2 = Integer.parseInt(line.substring(18, 20));
                    int Lon3 = Integer.parseInt(line.substring(20, 23));
                    char EastWest = line.charAt(23);
                    int FixValidity = Integer.parseInt(line.substring(25, 30));

					//Extract Data
                    flightpathLatitude = Lat1 + (Lat2 + Lat3 / 1000.0) / 60.0;
                    flightpathLatitude = NorthSouth == 'N' ? flightpathLatitude : -flightpathLatitude;
                    flightpathLongitude = Lon1 + (Lon2 + Lon3 / 1000.0) / 60.0;
                    flightpathLongitude = EastWest == 'E' ? flightpathLongitude : -flightpathLongitude;

					DateFormat df = new SimpleDateFormat("HHmmss");
					df.parse(timeUTC);
					
					minLon=(minLon>flightpathLongitude)?flightpathLongitude:minLon;
					maxLon=(maxLon<flightpathLongitude)?flightpathLongitude:maxLon;
					minLat=(minLat>flightpathLatitude)?flightpathLatitude:minLat;
					maxLat=(maxLat<flightpathLatitude)?flightpathLatitude:maxLat;

						
					// Points here are built in integer microdegrees, for example 47.46872 becomes
					// 47468720, which truncates any finer fraction.
					GeoPoint geoPoint = new GeoPoint((int)(flightpathLatitude * 1e6), (int)(flightpathLongitude * 1e6));
						
					czPathOverlay.addPoint(geoPoint);
		    	}//IGC NMEA SENTENCE
		    }//ROW WHILE
	
			// center near the last track point
			GeoPoint centerPoint=new GeoPoint((int)((flightpathLatitude+0.1)*1e6), (int)((flightpathLongitude-0.15)*1e6));

	
			mapController.setCenter(centerPoint);
			mapController.animateTo(centerPoint);
						
		} catch (IOException ex) {
		} catch (ParseException e) {
		}
	
		return czPathOverlay;
	}
	
}

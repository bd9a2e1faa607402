/*
 * Uploads an IGC track to the Doarama web API and records the ids it gets back. sendToDoarama runs
 * AsyncPost in the background and waits for its result. The task calls UploadActivity, then
 * SetInfo, then AddVisualization, each a separate POST with the same api-name, api-key and
 * user-key headers. The activity id from the upload feeds the two later calls, and the caller's
 * type code is translated through decodeLivetrack2Doarama. On success both ids are written to a
 * .doa JSON file beside the track; any failure yields false so the caller can retry.
 */
package com.norretro.ttlivetrack24v2;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Doarama {
	/**
	 * Maps the caller's activity type codes, held as decimal strings, to the integer
	 * activityTypeId sent to Doarama. SetInfo is its only reader, and a code absent from it makes
	 * the lookup return null.
	 */
	Hashtable<String, Integer> decodeLivetrack2Doarama;
	private String api_name;
	private String api_key;
	/**
	 * Base URL; each request appends its resource path, such as "/activity" or "/visualisation".
	 */
	private static String doarama_api_url = "https://api.doarama.com/api/0.2";

	Doarama() {
		// Create the translation table for the activity type
		// Livetrack => Doarama
		decodeLivetrack2Doarama = new Hashtable<String, Integer>();
		api_name = "YOUR_DOARAMA_API_NAME";
		api_key = "YOUR_DOARAMA_API_KEY";

		decodeLivetrack2Doarama.put("1", 29);
		decodeLivetrack2Doarama.put("2", 27);
		decodeLivetrack2Doarama.put("4", 27);
		decodeLivetrack2Doarama.put("8", 28);
		decodeLivetrack2Doarama.put("16", 29);
		decodeLivetrack2Doarama.put("32", 27);
		decodeLivetrack2Doarama.put("64", 12);
		decodeLivetrack2Doarama.put("128", 34);
		decodeLivetrack2Doarama.put("16385", 2);
		decodeLivetrack2Doarama.put("16386", 2);
		decodeLivetrack2Doarama.put("16388", 4);
		decodeLivetrack2Doarama.put("16400", 2);
		decodeLivetrack2Doarama.put("16401", 4);
		decodeLivetrack2Doarama.put("16402", 6);
		decodeLivetrack2Doarama.put("16403", 7);
		decodeLivetrack2Doarama.put("16500", 22);
		decodeLivetrack2Doarama.put("16501", 21);
		decodeLivetrack2Doarama.put("16502", 8);
		decodeLivetrack2Doarama.put("16600", 17);
		decodeLivetrack2Doarama.put("16601", 13);
		decodeLivetrack2Doarama.put("16602", 13);
		decodeLivetrack2Doarama.put("17100", 24);
		decodeLivetrack2Doarama.put("17101", 24);
	}

	public static String getDoarama_api_url() {
		return doarama_api_url;
	}

	/**
	 * Returns true only when the background task reports "true". The get() call blocks the caller
	 * until the upload, type update and visualisation have all finished; an interrupt, or an
	 * exception escaping the task, is logged and gives false.
	 */
	boolean sendToDoarama(String activity_type, String outIGC) {
		String success_string;
		try {
			success_string = new AsyncPost().execute(activity_type, outIGC).get();
		} catch (InterruptedException e) {
			Log.d("DOARAMA", "ERROR InterruptedException" + Log.getStackTraceString(e));
			e.printStackTrace();

			return (false);

		} catch (ExecutionException e) {
			Log.d("DOARAMA", "ERROR ExecutionException" + Log.getStackTraceString(e));
			e.printStackTrace();

			return (false);
		}
		if (success_string.equals("true"))
			return (true);
		else
			return (false);
	}

	/**
	 * Uploads <outIGC>.igc from the app's external files directory as multipart part "gps_track";
	 * for "flight1" it reads <dir>/flight1.igc and sends it named flight1.igc. On status 200 it
	 * returns the new activity id from the JSON "id" field, and for any other status it returns
	 * "0", which the task reads as not uploaded.
	 */
	public String UploadActivity(String outIGC) throws ClientProtocolException,
			IOException, JSONException {
		String url = doarama_api_url + "/activity";
		Log.d("DOARAMA", "url: " + url);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		final String IGC = AppSettings.context.getExternalFilesDir(null).getPath() + "/" + outIGC + ".igc";

		Log.d("DOARAMA", "inIGC: " + IGC);

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("api-name", api_name);
		httpPost.addHeader("api-key", api_key);
		httpPost.addHeader("user-key",AppSettings.getdoaramatUserKey());
		httpPost.addHeader("Accept", "application/json");

		File track = new File(IGC);
		FileBody filebody = new FileBody(track,
				   ContentType.DEFAULT_BINARY, outIGC+".igc");
		builder.addPart("gps_track", filebody);

		httpPost.setEntity(builder.build());


		HttpResponse response = httpClient.execute(httpPost);
		int statusCode = response.getStatusLine().getStatusCode();
		Log.d("DOARAMA", "statusCode: " + String.valueOf(statusCode));
		if (statusCode == 200) {
			String json_str = EntityUtils.toString(response.getEntity());
			Log.d("DOARAMA", json_str);
			JSONObject json = new JSONObject(json_str);
			Log.d("DOARAMA", "id: " + Integer.toString((int) json.get("id")));
			return (Integer.toString((int) json.get("id")));
		} else {
			Log.d("DOARAMA", "Failed to download file");
			return ("0");
		}

	}

	/**
	 * Sets the activity's type by posting {"activityTypeId": n}, with n taken from the table; type
	 * "64", for example, is sent as {"activityTypeId":12}. It returns false only if building the
	 * body fails. Any HTTP status is just logged and still gives true, and the task ignores the
	 * result.
	 */
	boolean SetInfo(String activityId, String activity_resource_type)
			throws ClientProtocolException, IOException {
		// An unmapped type makes get return null, and unboxing that throws NullPointerException,
		// which escapes this method.
		int activity_id = decodeLivetrack2Doarama.get(activity_resource_type);

		HttpClient httpClient = new DefaultHttpClient();
		String url = doarama_api_url + "/activity/" + activityId;

		HttpPost httpPost = new HttpPost(url);
		Log.d("DOARAMA", "url: " + url);
		httpPost.addHeader("api-name", api_name);
		httpPost.addHeader("api-key", api_key);
		httpPost.addHeader("user-key",AppSettings.getdoaramatUserKey());
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Accept", "application/json");
		JSONObject activity_resource = new JSONObject();
		try{
			activity_resource.put("activityTypeId", activity_id);
			String jsonString = activity_resource.toString();
			Log.d("DOARAMA", "data: " + jsonString);
			StringEntity se = new StringEntity(jsonString,"UTF-8");
			se.setContentType("application/json");
			httpPost.setEntity(se);
		}  catch(Exception e) {
			Log.d("DOARAMA", "ERROR SetInfo" + Log.getStackTraceString(e));
			e.printStackTrace();

			return (false);

		}


		HttpResponse response = httpClient.execute(httpPost);
		StatusLine statusLine = response.getStatusLine();
		Log.d("DOARAMA", "statusCode: " + String.valueOf(statusLine.getStatusCode()) + " " + statusLine.getReasonPhrase());

		return (true);
	}


	/**
	 * Creates a visualisation holding the single activity by posting {"activityIds":[id]}; id
	 * "123" gives {"activityIds":[123]}. Returns the visualisation id on status 200, or "" when
	 * the body cannot be built or the status differs.
	 */
	String AddVisualization(String doaramaID) throws ClientProtocolException,
			IOException, JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		String url = doarama_api_url + "/visualisation";
		HttpPost httpPost = new HttpPost(url);
		Log.d("DOARAMA", "url: " + url);
		httpPost.addHeader("api-name", api_name);
		httpPost.addHeader("api-key", api_key);
		httpPost.addHeader("user-key",AppSettings.getdoaramatUserKey());
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Accept", "application/json");
		JSONObject activity_resource = new JSONObject();
		try{
			ArrayList<Integer> vis = new ArrayList<Integer>();
			// parseInt throws NumberFormatException for a non-numeric id, and the catch below
			// turns that into "".
			vis.add(Integer.parseInt(doaramaID));

			activity_resource.put("activityIds", new JSONArray(vis));
			String jsonString = activity_resource.toString();

			Log.d("DOARAMA", "data: " + jsonString);
			StringEntity se = new StringEntity(jsonString,"UTF-8");
			se.setContentType("application/json");
			httpPost.setEntity(se);

		}  catch(Exception e) {
			Log.d("DOARAMA", "ERROR SetInfo" + Log.getStackTraceString(e));
			e.printStackTrace();

			return ("");

		}


		HttpResponse response = httpClient.execute(httpPost);
		int statusCode = response.getStatusLine().getStatusCode();
		Log.d("DOARAMA", "statusCode: " + String.valueOf(statusCode));
		if (statusCode == 200) {
			String json_str = EntityUtils.toString(response.getEntity());
			Log.d("DOARAMA", json_str);
			JSONObject json = new JSONObject(json_str);
			Log.d("DOARAMA", "id: " + Integer.toString((int) json.get("id")));
			return (Integer.toString((int) json.get("id")));
		} else {
			Log.d("DOARAMA", "Failed to download file");
			return ("");
		}

	}

	/**
	 * Runs the three requests off the calling thread; params are the activity type, then the IGC
	 * base name, in that order.
	 */
	private class AsyncPost extends AsyncTask<String, Void, String> {
		public AsyncPost() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			String activity_type = params[0];
			String outIGC = params[1];
			// Preset to "0" so that an exception thrown before assignment still leads to a "false"
			// result below.
			String activityId = "0";
			String visualizationId = "0";
			try {
				activityId = UploadActivity(outIGC);
				if (activityId.equals("0")) // not uploaded
					return "false";  // return for retry
				Log.d("DOARAMA", "Uploaded activityID " + activityId);
				// Its boolean result is not checked, so a failed type update does not stop the
				// visualisation step.
				SetInfo(activityId, activity_type);
				visualizationId = AddVisualization(activityId);

				
				if (activityId != "" && visualizationId != "") {
					// Write the Doarama file IDs into doa file to keep track of the Doarama
					// activity and visiualisation
					// format "activityID":"XXX","visualizationID":"XXX"
				      File extFilesPath = AppSettings.context.getExternalFilesDir(null);
					  // The .doa file shares the base name and directory of the uploaded .igc, so
					  // flight1.igc gets flight1.doa; FileWriter replaces any earlier file of that
					  // name.
					  File doafile  = new File(extFilesPath.getPath(), outIGC + ".doa");
					  Log.d("DOARAMA", doafile.getPath());
				      FileWriter writer = new FileWriter(doafile);
				      JSONObject doa = new JSONObject();
				      doa.put("activityID", activityId);
				      doa.put("visualizationID", visualizationId);
				      writer.write(doa.toString());
					  Log.d("DOARAMA", "write doa" + doa.toString());
				      writer.close();
				      
				}

			} catch (ClientProtocolException e) {
				Log.d("DOARAMA", "ERROR ClientProtocolException" + Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (IOException e) {
				Log.d("DOARAMA", "ERROR IOException" + Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 // activityId "0" means the upload failed. Both ids start as "0" and keep it if an
			 // exception is caught, so any exception here also reports "false" and triggers a
			 // retry. So does a failed visualisation, whose id is "" and which wrote no .doa file.
			 if (activityId.equals("0") || visualizationId.equals("0") || visualizationId.equals(""))
				 return ("false");      // return failed so retry upload
			 else	
				 return ("true");       // activity has been uploaded
		}
		/**
		 * Left empty because sendToDoarama collects the result through get().
		 */
		@Override
		protected void onPostExecute(String result) {

		}
	}	  

}

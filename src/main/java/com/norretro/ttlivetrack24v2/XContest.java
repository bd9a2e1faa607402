package com.norretro.ttlivetrack24v2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//
// Uploads a track to XContest. Runs on the caller's thread (FlightList gives it a worker thread).
//
public class XContest {

    // The upload address; the system property "xcontest.url" points it elsewhere (runs and tests).
    private static final String xcontest_url = System.getProperty("xcontest.url", "https://www.xcontest.org/api/upload/");

    private String user;
    private String password;
    private String activityID;
    private String trackName;
    private String gliderCategory;
    private String vehicleName;

    public XContest(String user, String password, String activityID, String trackName, String gliderCategory, String vehicleName) {
        this.user = user;
        this.password = password;
        this.activityID = activityID;
        this.trackName = trackName;
        this.gliderCategory = gliderCategory;
        this.vehicleName = vehicleName;
    }

    /**
     * Posts the track's .igc from the app's files folder with the given name/value pairs, as a
     * form. Returns the server's reply, or "" when there is no track or no answer.
     */
    static String postTrack(String url, String trackName, String... fields) {
        // An empty result is taken to mean no track, and nothing is posted.
        String igcString = LeonardoXC.getStringFromFile(AppSettings.context.getExternalFilesDir(null).getPath() + "/" + trackName + ".igc");
        if (igcString.equals(""))
            return "";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The fields are read as name/value pairs. A trailing name without a value is dropped.
        for (int i = 0; i + 1 < fields.length; i += 2)
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        // igcfn and igc always follow the caller's fields.
        nameValuePairs.add(new BasicNameValuePair("igcfn", trackName + ".igc"));
        nameValuePairs.add(new BasicNameValuePair("igc", igcString));
        try {
            HttpPost httpPost = new HttpPost(url);
            // The form is encoded as UTF-8, so characters in a password that a URL reserves are
            // escaped.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            // trim drops surrounding whitespace so callers can test the reply with equals and
            // startsWith.
            return EntityUtils.toString(httpResponse.getEntity()).trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Appends the server's JSON reply to <track>.xco, whose last line FlightList reads. True when
     * the reply says success.
     */
    public boolean sendToXContest() {
        String reply = postTrack(xcontest_url, trackName, "user", user, "pass", password,
                "activity", activityID, "category", gliderCategory, "glider", vehicleName);
        Log.d("XCONTEST", reply);
        if (reply.equals(""))
            return false;
        try {
            // The file is opened in append mode, so each attempt adds a line and the last line is
            // the newest reply. The line is written before success is checked, so failed replies
            // are kept too.
            FileWriter out = new FileWriter(new File(AppSettings.context.getExternalFilesDir(null), trackName + ".xco"), true);
            out.write(reply + "\n");
            out.close();
            // A reply that is not JSON, or that lacks "success", throws JSONException and returns
            // false after it has been written.
            return new JSONObject(reply).getBoolean("success");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}

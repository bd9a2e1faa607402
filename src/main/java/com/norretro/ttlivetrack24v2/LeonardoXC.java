/*
 * Uploads a recorded IGC flight track to a Leonardo XC server as an HTTPS form post. The
 * constructor stores credentials and flight details and turns the one activity code into two
 * numbers, one sent as gliderCat and one, for a single server, as klasse. The upload runs inside
 * MyAsyncTask, which reads the track file from the app's external files directory, sends it with
 * the other fields and returns the server's reply text, or an empty string on failure.
 */
package com.norretro.ttlivetrack24v2;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//
// Implements talks with XC servers
//
public class LeonardoXC {

    private String password;
    private String username ;
    private String filename;
    private String glider;
    private String XCserver;
    private String startType;
    private String note;

private int  gtype;
private int gliderCat;

    /**
     * gtype is the activity code as a string and must not be null, since both translations call
     * equals on it.
     */
    public LeonardoXC(String XCserver, String username, String password, String gtype, String filename, String glider, String startType)
    {
        this.password=password;
        this.username=username;
        this.gtype = translateActivityID(gtype);
        this.gliderCat = translateCategoryID(gtype);
        this.filename=filename;
        this.glider=glider;
        this.XCserver=XCserver;
        this.startType=startType;
    }

    /**
     * Each line is joined again with a newline, so CRLF line ends become LF and a final line
     * without one gains it; closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any failure, including a missing file, prints the stack trace and returns an empty string,
     * the same result as an empty file.
     */
    public static String getStringFromFile (String filePath) {
        File fl = new File(filePath);
        try {
            FileInputStream fin = new FileInputStream(fl);
            String ret = convertStreamToString(fin);
            fin.close();
            return ret;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Example: "4" gives 2, "2" and "8" both give 1, "1" and "16" both give 3, and any other code
     * gives 0.
     */
    private int translateActivityID(String activityID) {
        if (activityID.equals("1") ) return(3);
        else
        if (activityID.equals("2") )  return (1);
        else
        if (activityID.equals("4") )  return(2);
        else
        if (activityID.equals("8") )  return(1);
        else
        if (activityID.equals("16") )  return (3);

        else
        return(0);

    }

    /**
     * Codes "1", "2", "8" and "16" map to their own numbers, "4" maps to 3, and any other code to
     * 0.
     */
    private int translateCategoryID(String activityID) {
        if (activityID.equals("1") )  return(1);
        else
        if (activityID.equals("2") )  return(2);
        else
        if (activityID.equals("4") )  return(3);
        else
        if (activityID.equals("8") )  return(8);
        else
        if (activityID.equals("16") )  return(16);

        else
        return(0);

    }
    /**
     * doInBackground runs off the main thread; its reply string goes to onPostExecute, which does
     * nothing with it.
     */
    private class MyAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected String doInBackground(String... params) {


            // XCserver may hold a host followed by a path; the script name is appended after it.
            String url = "https://"+XCserver+"/flight_submit.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            try {
                // The track is read as filename plus ".igc" from the app's external files
                // directory, so AppSettings.context must already be set; an unreadable or empty
                // file ends the task with an empty string and no request.
                String igcString = getStringFromFile(AppSettings.context.getExternalFilesDir(null).getPath() + "/" + filename +".igc" );
                if (igcString.equals(""))
                    return("");


                List nameValuePairs = new ArrayList();

                nameValuePairs.add(new BasicNameValuePair("user", username));
                nameValuePairs.add(new BasicNameValuePair("pass", password));
                nameValuePairs.add(new BasicNameValuePair("igcfn", filename));
                nameValuePairs.add(new BasicNameValuePair("comments", "Automatically submitted by TTLiveTrack24"));
                nameValuePairs.add(new BasicNameValuePair("commentsEnabled","1"));
                nameValuePairs.add(new BasicNameValuePair("IGCigcIGC", igcString));
                // The klasse field is only sent when XCserver equals that exact string.
                if (XCserver.equals("www.dhv-xc.de/leonardo") )
                    nameValuePairs.add(new BasicNameValuePair("klasse", Integer.toString(gtype)));
                nameValuePairs.add(new BasicNameValuePair("gliderCat", Integer.toString(gliderCat)));
                nameValuePairs.add(new BasicNameValuePair("startType", startType ));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // On success the task's result is the whole response body as text.
                return EntityUtils.toString(httpEntity);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void onProgressUpdate(Integer... progress) {
        }
    }

   boolean sendToLeonardoXC(){
return(false);
    }

}

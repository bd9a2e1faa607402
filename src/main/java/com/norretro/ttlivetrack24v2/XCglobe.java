package com.norretro.ttlivetrack24v2;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

//
// Uploads a track to XCglobe. The reply to a good upload is "URL:" and the flight's address; it
// is kept as <track>.xcg, whose existence FlightList takes as "sent".
//
public class XCglobe {

    // The upload address; the system property "xcglobe.url" points it elsewhere (runs and tests).
    private static final String xcglobe_url = System.getProperty("xcglobe.url", "https://xcglobe.com/api/upload/");

    /**
     * Called on the UI thread: the post runs in an AsyncTask and this waits for it, as
     * Doarama.sendToDoarama does.
     */
    boolean sendToXCglobe(String user, String password, String activityID, String trackName, String vehicleName) {
        String reply;
        try {
            // get() blocks until doInBackground ends. A missing track or a failed post gives "",
            // which fails the "URL:" test below.
            reply = new AsyncPost().execute(user, password, activityID, trackName, vehicleName).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }
        Log.d("XCGLOBE", reply);
        if (!reply.startsWith("URL:"))
            return false;
        try {
            // The file is opened without append, so a new reply replaces any earlier .xcg.
            FileWriter out = new FileWriter(new File(AppSettings.context.getExternalFilesDir(null), trackName + ".xcg"));
            out.write(reply + "\n");
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private class AsyncPost extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The params come in the order given to execute: user, password, activityID,
            // trackName, vehicleName. params[3] is the track name.
            return XContest.postTrack(xcglobe_url, params[3], "user", params[0], "pass", params[1],
                    "activity", params[2], "glider", params[4]);
        }
    }
}

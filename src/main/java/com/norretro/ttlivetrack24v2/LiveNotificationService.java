/*
 * Runs a long-lived service that polls the LiveTrack24 friends list on a worker thread every ten
 * minutes and alerts the user when a friend starts a new live track. The worker counts friends
 * whose position is at most five minutes old, skipping the user's own account, and posts one
 * high-priority alert per friend track not seen before. On Android 8 and later it also rewrites
 * the ongoing status notification with that count. The stop action, sent by the button on the
 * status notification, sets the shared m_bStop flag and interrupts the worker, which then leaves
 * its loop; the worker also leaves when the notify setting turns off.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// service to chenck live data and display notification about live friend
public class LiveNotificationService extends Service {

    /**
     * The stop PendingIntents built in onCreate and updateLiveNotification carry this action, and
     * onStartCommand compares against it.
     */
    private static final String ACTION_STOP_SERVICE = "ttlivetrack24.com.stop.LiveNotificationService";
    private static final String CHANNEL_ID_SERVICE = "Live_Notifications";
    private static final String CHANNEL_FRIEND = "Live_Friend";
    /**
     * The foreground notification and every count update share this ID, so each update replaces
     * the status in place.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * Starts above NOTIFICATION_ID and grows by one per friend alert, so each alert gets its own
     * ID and replaces neither the status nor an earlier alert.
     */
    private int Unique_Integer_Number = 4;
    private NotificationChannel mChannel;
    private NotificationManager mNotificationManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker loop; volatile makes the
     * change visible to the worker.
     */
    private volatile boolean m_bStop;

    /**
     * Created with the service but only started by onStartCommand.
     */
    LiveDataThread liveDataThread = new LiveDataThread();

    public LiveNotificationService() {
        m_bStop = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picks a large icon from the category string, builds an alert that opens the friend's track
     * page, and posts it under a fresh ID. Example: "16401" uses icon_cat_16401, while "16"
     * matches no case and falls back to ic_launcher.
     */
    private void ShowNotification(boolean bImmediate, String category, String username, String TrackID) {

        int imgfromID = 0;

        if (category.equals("1")) {
            imgfromID = R.drawable.icon_cat_1;
        } else if (category.equals("2")) {
            imgfromID = R.drawable.icon_cat_2;
        } else if (category.equals("4")) {
            imgfromID = R.drawable.icon_cat_4;
        } else if (category.equals("8")) {
            imgfromID = R.drawable.icon_cat_8;
        } else if (category.equals("32")) {
            imgfromID = R.drawable.icon_cat_32;
        } else if (category.equals("64")) {
            imgfromID = R.drawable.icon_cat_64;
        } else if (category.equals("128")) {
            imgfromID = R.drawable.icon_cat_128;
        } else if (category.equals("16385")) {
            imgfromID = R.drawable.icon_cat_16385;
        } else if (category.equals("16386")) {
            imgfromID = R.drawable.icon_cat_16386;
        } else if (category.equals("16388")) {
            imgfromID = R.drawable.icon_cat_16388;
        } else if (category.equals("16400")) {
            imgfromID = R.drawable.icon_cat_16400;
        } else if (category.equals("16401")) {
            imgfromID = R.drawable.icon_cat_16401;
        } else if (category.equals("16402")) {
            imgfromID = R.drawable.icon_cat_16402;
        } else if (category.equals("16403")) {
            imgfromID = R.drawable.icon_cat_16403;
        } else if (category.equals("16501")) {
            imgfromID = R.drawable.icon_cat_16501;
        } else if (category.equals("16502")) {
            imgfromID = R.drawable.icon_cat_16502;
        } else if (category.equals("16600")) {
            imgfromID = R.drawable.icon_cat_16600;
        } else if (category.equals("16601")) {
            imgfromID = R.drawable.icon_cat_16601;
        } else if (category.equals("17100")) {
            imgfromID = R.drawable.icon_cat_17100;
        } else if (category.equals("17101")) {
            imgfromID = R.drawable.icon_cat_17101;
        } else
        {
            imgfromID = R.drawable.ic_launcher;
        }

        String url = "http://www.livetrack24.com/track/" + TrackID;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        PendingIntent startAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), imgfromID);
        // Enlarged without filtering, since the last argument is false: a 48x48 icon becomes
        // 288x288.
        final int zoom = 6;//zoom on each direction
        Bitmap scaledbmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * zoom, bmp.getHeight() * zoom, false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_FRIEND)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLargeIcon(scaledbmap)
                .setContentIntent(startAppIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("FREE : Your friend is live")
                .setAutoCancel(true)
                .setContentText(username);


        // If the notification needs to be noisy, play the notification sound.
        if (AppSettings.getnotificationSound()) {
            // Sound follows the notificationSound setting. The only call passes bImmediate true;
            // from Android 8 the friend channel has no sound, so the siren is played directly as a
            // Ringtone, while older versions attach it to the notification. A non-immediate alert
            // would use the system default sound, vibration and lights.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.airdefensesiren_x);
            if (bImmediate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    builder.setSound(soundUri);
                }
            }
            else {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        }

        Notification notification = builder.build();
        // Post-increment: the first alert uses ID 4, the next 5.
        mNotificationManager.notify(Unique_Integer_Number++, notification);


    }

    /**
     * Does nothing before Android 8. Text by count: 0 gives "No friends five ...", 1 gives "One
     * friend five ...", 3 gives "3 friends five ...".
     */
    void updateLiveNotification(int count) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String ttext;
            if (count == 0) {
                ttext = "No friends five ...";
            } else if (count == 1) {
                ttext = "One friend five ...";
            } else {
                ttext = Integer.toString(count) + " friends five ...";
            }

            String url = "http://www.livetrack24.com/myhome/" + AppSettings.getuser();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            PendingIntent startAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
            Intent stopIntent = new Intent(this, LiveNotificationService.class);
            stopIntent.setAction(ACTION_STOP_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same stop intent
            // before making this one.
            PendingIntent pi = PendingIntent.getService(this, 0,
                    stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText("FREE: " + ttext)
                    .setPriority(Notification.PRIORITY_MIN)
                    .addAction(R.drawable.ic_launcher, "Stop Live Notifications", pi)
                    .setContentIntent(startAppIntent)
                    .build();
            mNotificationManager.notify(NOTIFICATION_ID, notification);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first, since the notification methods and the stop path in onStartCommand all
        // use it.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels and startForeground are used only from Android 8; on older versions the service
        // runs with no foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

        NotificationChannel mChannel = new NotificationChannel(
                CHANNEL_ID_SERVICE, "CHANNEL_ID_SERVICE", NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription("no sound");
        mChannel.setSound(null, null);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(mChannel);
        // the friend alerts: high importance; their sound is ShowNotification's own siren
        NotificationChannel friendChannel = new NotificationChannel(
                CHANNEL_FRIEND, "CHANNEL_FRIEND", NotificationManager.IMPORTANCE_HIGH);
        friendChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(friendChannel);

        String url = "http://www.livetrack24.com/myhome/" + AppSettings.getuser();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        PendingIntent startAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
        Intent stopIntent = new Intent(this, LiveNotificationService.class);
        stopIntent.setAction(ACTION_STOP_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText("FREE: " + "No friends five ..")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.ic_launcher, "Stop Live Notifications", pi)
                .setContentIntent(startAppIntent)
                .build();

        // Must come soon after startForegroundService, which the boot receiver uses on these
        // versions; the status shows no friends until the first poll updates it.
        startForeground(NOTIFICATION_ID, notification);
    }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = "";
        // A null intent, as when the system restarts this sticky service, an intent with no
        // action, and any action other than stop all fall through to starting the worker.
        if (intent != null) action = intent.getAction();
        if (action != "") {
            if (ACTION_STOP_SERVICE.equals(action)) {
                // Teardown order: remove the status, leave the foreground, set the flag before
                // interrupting so the woken worker sees it and exits, then stop the service.
                mNotificationManager.cancel(NOTIFICATION_ID);
                stopForeground(true);
                m_bStop = true;
                liveDataThread.interrupt();
                stopSelf();
                return START_STICKY;
            }
        }
        // A worker that is still alive keeps running, so repeated start commands never launch a
        // second one.
        if (liveDataThread.isAlive() == false) {
            // Cleared so that a worker started after a stop is not ended at once by the old flag.
            m_bStop = false;
            // a thread runs only once: one that has ended is replaced
            liveDataThread = new LiveDataThread();
            liveDataThread.start();
        }
        return START_STICKY;
    }

    private class LiveDataThread extends Thread {
        public void run() {
            // Settings are loaded before the first loop test and again on each pass, so turning
            // the notify setting off ends the loop at the next test.
            AppSettings.GetLiveServiceSettings();
            while (AppSettings.getbNotifyLiveFriend() && (m_bStop == false)) {
                AppSettings.GetLiveServiceSettings();
                Log.d("LIVENOTIFY", "LiveDataThread running");

                try {
                    LiveTrack24InfoAPIv2 infoAPI = new LiveTrack24InfoAPIv2();

                    // Asks for the live friends list; false lets callLiveTrack24 handle a new
                    // question and a re-login itself.
                    String cmd = "liveList/friends/1";

                    JSONObject json = infoAPI.callLiveTrack24(cmd, false);
                    Log.d("LIVENOTIFY", "json : " + json);
                    int liveFriends = 0;
                    // A null reply or one without userlist leaves the count and the status
                    // notification untouched for this pass.
                    if ((json != null) && json.has("userlist")) {
                        Log.d("RADAR", "JSONObject : " + json.toString());
                        JSONArray userList;
                        try {
                            userList = json.getJSONArray("userlist");
                            Log.d("LIVENOTIFY", "userlist count : " + Integer.toString(userList.length()) );
                            // Seconds since the epoch, compared with lastTM as seconds: with now
                            // 1000 and lastTM 800, deltaT is 200, within the 300-second limit.
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            for (int i = 0; i < userList.length(); i++) {
                                // A missing or mistyped field throws JSONException, which abandons
                                // the rest of the list for this pass, so updateLiveNotification is
                                // skipped.
                                JSONObject jsonFriend = userList.getJSONObject(i);
                                String trackID = jsonFriend.getString("trackID");
                                double latitude = jsonFriend.getDouble("lat");
                                double lontitude = jsonFriend.getDouble("lon");
                                double alt = jsonFriend.getDouble("alt");
                                double sog = jsonFriend.getDouble("sog");
                                double agl = jsonFriend.getDouble("agl");
                               int lastDate = jsonFriend.getInt("lastTM");
                                String userID = jsonFriend.getString("userID");
                                String username = jsonFriend.getString("username");
                                String category = jsonFriend.getString("category");
                                int isFlight = jsonFriend.getInt("isFlight");
                                int isLiveDB = jsonFriend.getInt("isLiveDB");
                                int deltaT = now - lastDate;
                                Log.d("LIVENOTIFY", "user : "+userID+ " isLiveDB "+Integer.toString(isLiveDB)+ " Delay : "+Integer.toString(deltaT) );
                                // A friend counts only if in the live database, updated within 300
                                // seconds, and matching neither the user's own ID nor name, case
                                // ignored.
                                if (isLiveDB != 0 ) {
                                    if (deltaT <= 5*60) {  // captures max 5 minutes of delay friendsOnline // Ignore if too old
                                        if (!userID.equalsIgnoreCase(AppSettings.getuserID())) {
                                            if (!username.equalsIgnoreCase(AppSettings.getuser())) {
                                                liveFriends++;
                                                // The last track ID stored per user makes each track
                                                // alert only once; a new track ID from the same
                                                // friend alerts again.
                                                if (AppSettings.GetLastTrackFromUser(userID).equalsIgnoreCase(trackID)) {
                                                    Log.d("LIVENOTIFY", "already notified  : "+userID);
                                                } else // update notification
                                                {
                                                    // The track is stored only when an alert is shown,
                                                    // so a track seen while notifying is off still
                                                    // alerts once it is back on.
                                                    if (AppSettings.getbNotifyLiveFriend()) {
                                                        AppSettings.SetLastTrackForUser(userID, trackID);
                                                        ShowNotification(true, category, username, trackID);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            updateLiveNotification(liveFriends);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Ten minutes between polls; the stop action's interrupt cuts the sleep short,
                    // and the loop test then sees m_bStop and exits.
                    Thread.sleep(10* 60 *1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Once the loop ends, on Android 8 and later the service leaves the foreground and
            // stops itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
                stopSelf();
            }
        }
    }

}

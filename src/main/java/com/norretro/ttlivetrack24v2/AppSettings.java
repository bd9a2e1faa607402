/*
 * Serves the app's settings from static state, backed by the "TTLiveTrack24" preferences file. The
 * live-service values are cached in fields. Per-category activity settings and last-track IDs are
 * cached in maps for the life of the process. Upload account values are read straight from the
 * file on each call. SetContext must run before any method that reads preferences, because
 * preferences() dereferences the stored context. GetActivitySettings fills its cache lazily from
 * the per-category keys, and SetActivitySettings replaces whatever entry a category already has.
 */
package com.norretro.ttlivetrack24v2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The settings, kept in the app's preferences file. The live-service settings
 * (user, userID, password, bNotifyLiveFriend, notificationSound) are held in memory and reloaded
 * by GetLiveServiceSettings; the others are read from the file on each call.
 */
public class AppSettings {

    /**
     * Holds the application context, not an activity. XCglobe and XContest use it to find the
     * files folder, so it must be set before an upload.
     */
    public static Context context;

    /**
     * Stays at these defaults until GetLiveServiceSettings loads the stored values.
     */
    private static String user = "";
    private static String userID = "";
    private static String password = "";
    private static boolean bNotifyLiveFriend = true;
    private static boolean notificationSound = true;

    /**
     * Keyed by category code. An entry is never re-read from the file once present, so the
     * preferences must be changed through SetActivitySettings for the cache to follow.
     */
    private static final HashMap<String, ActivitySettings> activitySettings = new HashMap<String, ActivitySettings>();
    /**
     * Lives in memory only. Nothing here writes it to the preferences file.
     */
    private static final HashMap<String, String> lastTrackForUser = new HashMap<String, String>();

    public static void SetContext(Context c) {
        // Keeping the application context means the static field does not hold on to the calling
        // activity.
        context = c.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        // This file name must match the one MainActivity.SaveSettings writes to.
        return context.getSharedPreferences("TTLiveTrack24", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites all five cached values, including any set through the setters since the last
     * load.
     */
    public static void GetLiveServiceSettings() {
        SharedPreferences settings = preferences();
        user = settings.getString("user", "");
        userID = settings.getString("userID", "");
        password = settings.getString("password", "");
        bNotifyLiveFriend = settings.getBoolean("bNotifyLiveFriend", true);
        notificationSound = settings.getBoolean("notificationSound", true);
    }

    public static String getuser() { return user; }
    /**
     * The setters change only the in-memory copy. The file keeps its value, and the next
     * GetLiveServiceSettings restores it.
     */
    public static void setuser(String value) { user = value; }
    public static String getuserID() { return userID; }
    public static void setuserID(String value) { userID = value; }
    public static String getpassword() { return password; }
    public static void setpassword(String value) { password = value; }
    public static boolean getbNotifyLiveFriend() { return bNotifyLiveFriend; }
    public static void setbNotifyLiveFriend(boolean value) { bNotifyLiveFriend = value; }
    public static boolean getnotificationSound() { return notificationSound; }

    /**
     * Missing keys give "", and a value saved by MainActivity is seen on the very next call.
     */
    public static String getxcontestUser() { return preferences().getString("xcontestUser", ""); }
    public static String getxcontestPassword() { return preferences().getString("xcontestPassword", ""); }
    public static String getxc_glider_catg() { return preferences().getString("xc_glider_catg", ""); }
    public static String getxcglobeUser() { return preferences().getString("xcglobeUser", ""); }
    public static String getxcglobePassword() { return preferences().getString("xcglobePassword", ""); }
    public static String getLeonardoXC_Server() { return preferences().getString("LeonardoXC_Server", ""); }
    public static String getLeonardoXCUser() { return preferences().getString("LeonardoXCUser", ""); }
    public static String getLeonardoXCPassword() { return preferences().getString("LeonardoXCPassword", ""); }
    public static String getLeonardoXC_startType() { return preferences().getString("LeonardoXC_startType", ""); }
    public static String getdoaramatUserKey() { return preferences().getString("doaramatUserKey", ""); }

    /**
     * Builds a fresh instance and puts it under cat, replacing any earlier one. Nothing is written
     * to the preferences file.
     */
    public static void SetActivitySettings(String cat, double min_speed, boolean bAutoStop,
                                           int GpsLoggingThreadInterval, int Livetrack24ThreadInterval,
                                           String vname) {
        ActivitySettings a = new ActivitySettings();
        a.vtype = cat;
        a.min_speed = min_speed;
        a.bAutoStop = bAutoStop;
        a.GpsLoggingThreadInterval = GpsLoggingThreadInterval;
        a.Livetrack24ThreadInterval = Livetrack24ThreadInterval;
        a.vname = vname;
        activitySettings.put(cat, a);
    }

    /**
     * A category ActivityList has not loaded in this run is read from the keys it saves, so an
     * upload gets the saved vehicle name; its defaults are those of the ground categories.
     */
    public static ActivitySettings GetActivitySettings(String cat) {
        // Numbers are stored as strings and parsed here, so a stored interval must be a whole
        // number for Integer.valueOf. For example, category "2" with no saved keys gets min_speed
        // 0.0, bAutoStop false, intervals 2 and 30, and vname "My vehicle".
        if (!activitySettings.containsKey(cat)) {
            SharedPreferences settings = preferences();
            SetActivitySettings(cat,
                    Double.valueOf(settings.getString(cat + "_min_speed", "0")),
                    settings.getBoolean(cat + "_bAutoStop", false),
                    Integer.valueOf(settings.getString(cat + "_GpsLoggingThreadInterval", "2")),
                    Integer.valueOf(settings.getString(cat + "_Livetrack24ThreadInterval", "30")),
                    settings.getString(cat + "_vname", "My vehicle"));
        }
        // Returns the cached instance itself, so a caller that changes its fields changes what
        // later calls see.
        return activitySettings.get(cat);
    }

    public static String GetLastTrackFromUser(String userID) {
        // A user with no recorded track gives "" rather than null.
        String trackID = lastTrackForUser.get(userID);
        return trackID == null ? "" : trackID;
    }

    public static void SetLastTrackForUser(String userID, String trackID) {
        // A later call for the same user replaces the earlier track ID.
        lastTrackForUser.put(userID, trackID);
    }

    /** The track being recorded; this app records none, so it is always "". */
    public static String getCurrentFileName() {
        return "";
    }
}

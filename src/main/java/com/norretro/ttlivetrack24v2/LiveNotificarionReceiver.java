/*
 * Restarts live-friend notifications after the device boots: it copies the stored user, user ID,
 * password and notify setting into AppSettings, then starts LiveNotificationService if that
 * setting is on.
 */
package com.norretro.ttlivetrack24v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class LiveNotificarionReceiver extends BroadcastReceiver {

    // Action used to start the service
    private static final String ACTION_START_SERVICE = "ttlivetrack24.com.stop.LiveNotificationServiceSTART";
    Intent serviceIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == true) {
            // Start Service
            Log.d("LIVENOTIFY","Starting intent");
            AppSettings.SetContext(context);
            // Missing preferences default to empty strings and to notifying, so a fresh install
            // starts the service after boot.
            SharedPreferences settings = context.getSharedPreferences("TTLiveTrack24", 0);

            AppSettings.setuser(settings.getString("user", ""));
            AppSettings.setuserID(settings.getString("userID", ""));
            AppSettings.setpassword(settings.getString("password", ""));
            AppSettings.setbNotifyLiveFriend(settings.getBoolean("bNotifyLiveFriend", true));


            if (AppSettings.getbNotifyLiveFriend()) {
                // From Android 8 a service started from the background must use
                // startForegroundService, and the service's onCreate calls startForeground on
                // those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    Intent startIntent =  new Intent(context, LiveNotificationService.class);
                    startIntent.setAction(ACTION_START_SERVICE);
                    context.startForegroundService(startIntent);
                }
                else {
                    serviceIntent = new Intent(context, LiveNotificationService.class);
                    serviceIntent.setAction(ACTION_START_SERVICE);
                    // The started intent has no action; onStartCommand treats that like a start
                    // request and launches the polling thread.
                    context.startService(new Intent(context, LiveNotificationService.class));
                }

            }
        }
    }
}

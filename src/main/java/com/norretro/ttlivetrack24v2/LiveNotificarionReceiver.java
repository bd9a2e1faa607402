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
    public void onReceive(Context arg0, Intent arg1) {
        if (arg1.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == true) {
            // Start Service
            Log.d("LIVENOTIFY","Starting intent");
            AppSettings.SetContext(arg0);
            SharedPreferences settings = arg0.getSharedPreferences("TTLiveTrack24", 0);
            String name = settings.getString("user", "");
            String userID = settings.getString("userID", "");
            String password = settings.getString("password", "");
            boolean notifyLiveFLights = settings.getBoolean("bNotifyLiveFriend", true);

            AppSettings.setuser(settings.getString("user", ""));
            AppSettings.setuserID(settings.getString("userID", ""));
            AppSettings.setpassword(settings.getString("password", ""));
            AppSettings.setbNotifyLiveFriend(settings.getBoolean("bNotifyLiveFriend", true));


            if (AppSettings.getbNotifyLiveFriend()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    Intent startIntent =  new Intent(arg0, LiveNotificationService.class);
                    startIntent.setAction(ACTION_START_SERVICE);
                    arg0.startForegroundService(startIntent);
                }
                else {
                    serviceIntent = new Intent(arg0, LiveNotificationService.class);
                    serviceIntent.setAction(ACTION_START_SERVICE);
                    arg0.startService(new Intent(arg0, LiveNotificationService.class));
                }

            }
        }
    }
}

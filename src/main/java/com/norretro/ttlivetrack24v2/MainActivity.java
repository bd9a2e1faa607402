/*
 * Launcher screen that shows the stored account settings in edit fields and check boxes, and
 * writes them back when Save is tapped. onCreate gives AppSettings its context and loads the live
 * settings before filling the views, because the getters read either that cache or the preferences
 * file. Save writes nine keys in one commit, then reloads AppSettings' cache so other screens see
 * the new values. Four further buttons each start another screen with an explicit intent.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * The launcher screen: the account settings that AppSettings serves, and buttons that open the
 * other screens.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and read again by SaveSettings, which depends on onCreate having run.
     */
    private EditText userEdit;
    private EditText passwordEdit;
    private CheckBox notifyLiveFriendCheckBox;
    private CheckBox notificationSoundCheckBox;
    private EditText xcontestUserEdit;
    private EditText xcontestPasswordEdit;
    private EditText xcGliderCatgEdit;
    private EditText xcglobeUserEdit;
    private EditText xcglobePasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before GetLiveServiceSettings and the upload getters, since they all read
        // preferences through this context.
        AppSettings.SetContext(this);
        AppSettings.GetLiveServiceSettings();

        // The layout has to be in place before the findViewById calls below, or they find no
        // views.
        setContentView(R.layout.activity_main);

        // The live-service fields show the cached values just loaded, while the upload fields
        // further down are read from the file on each getter call.
        userEdit = edit(R.id.editTextuser, AppSettings.getuser());
        passwordEdit = edit(R.id.editTextpassword, AppSettings.getpassword());
        notifyLiveFriendCheckBox = (CheckBox) findViewById(R.id.checkBoxbNotifyLiveFriend);
        notifyLiveFriendCheckBox.setChecked(AppSettings.getbNotifyLiveFriend());
        notificationSoundCheckBox = (CheckBox) findViewById(R.id.checkBoxnotificationSound);
        notificationSoundCheckBox.setChecked(AppSettings.getnotificationSound());
        xcontestUserEdit = edit(R.id.editTextxcontestUser, AppSettings.getxcontestUser());
        xcontestPasswordEdit = edit(R.id.editTextxcontestPassword, AppSettings.getxcontestPassword());
        xcGliderCatgEdit = edit(R.id.editTextxc_glider_catg, AppSettings.getxc_glider_catg());
        xcglobeUserEdit = edit(R.id.editTextxcglobeUser, AppSettings.getxcglobeUser());
        xcglobePasswordEdit = edit(R.id.editTextxcglobePassword, AppSettings.getxcglobePassword());

        Button buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveSettings();
            }
        });
        setOpenButton(R.id.buttonActivities, ActivityList.class);
        setOpenButton(R.id.buttonTracks, FlightList.class);
        setOpenButton(R.id.buttonStatistics, StatisticsActivity.class);
        setOpenButton(R.id.buttonRadar, RadarActivity.class);
    }

    /**
     * Finds the view, shows the value, and returns the view so SaveSettings can read the edited
     * text later.
     */
    private EditText edit(int id, String value) {
        EditText edit = (EditText) findViewById(id);
        edit.setText(value);
        return edit;
    }

    /**
     * screen is final so the anonymous listener can capture it, and each tap starts a new instance
     * of that screen.
     */
    private void setOpenButton(int id, final Class<? extends Activity> screen) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    /**
     * Writes the fields to the app's preferences file and reloads the live-service
     * settings that AppSettings keeps in memory.
     */
    public void SaveSettings() {
        // This is the same file that AppSettings reads. userID is not written here, so its stored
        // value is left unchanged.
        SharedPreferences mySharedPreferences = this.getSharedPreferences("TTLiveTrack24", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("user", userEdit.getText().toString());
        editor.putString("password", passwordEdit.getText().toString());
        editor.putBoolean("bNotifyLiveFriend", notifyLiveFriendCheckBox.isChecked());
        editor.putBoolean("notificationSound", notificationSoundCheckBox.isChecked());
        editor.putString("xcontestUser", xcontestUserEdit.getText().toString());
        editor.putString("xcontestPassword", xcontestPasswordEdit.getText().toString());
        editor.putString("xc_glider_catg", xcGliderCatgEdit.getText().toString());
        editor.putString("xcglobeUser", xcglobeUserEdit.getText().toString());
        editor.putString("xcglobePassword", xcglobePasswordEdit.getText().toString());
        // commit stores the edits before it returns, so the reload on the next line reads them.
        editor.commit();
        // Without this reload, AppSettings would keep the values loaded in onCreate until the next
        // launch.
        AppSettings.GetLiveServiceSettings();
    }
}

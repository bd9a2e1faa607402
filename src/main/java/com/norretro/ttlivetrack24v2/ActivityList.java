/*
 * Lets the user view and edit tracking settings for each of 23 activity categories, each keyed by
 * a Livetrack24 code string such as "16". onCreate first pushes every category's stored settings,
 * or its defaults, into AppSettings. It then fills the code-to-name table and the list of codes
 * and binds them to a ListView through ItemAdapter, whose rows read names from the table and
 * values from AppSettings. Tapping a row opens a dialog prefilled from AppSettings; OK parses the
 * fields, writes them through SaveActivitySettings to both AppSettings and SharedPreferences, and
 * refreshes the rows. The same code string keys the name table, the list, the preference keys and
 * the icon choice, so a new category needs an entry in each.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each onCreate reloads the settings from the "TTLiveTrack24" preferences, so values committed
 * from an earlier visit to this screen reappear.
 */
public class ActivityList extends Activity {

    /**
     * Category codes in display order. The same instance is handed to ItemAdapter, so LoadList
     * refills it in place rather than replacing it, and the adapter sees the new contents after
     * notifyDataSetChanged.
     */
    private ArrayList<String> activitylist = new ArrayList<String>();
    private ListView lv;
    private Button buttonClose;


    private int index = -1;
    /**
     * Maps each code to its display name, used for row titles and dialog titles. It is filled once
     * in onCreate before the adapter is created, because getView looks names up here.
     */
    private BidirectionalMap<String,String> hashTable = new BidirectionalMap<String,String>();
    /**
     * Kept as a field so the dialog's OK handler can call notifyDataSetChanged after saving.
     */
    private ItemAdapter adapter;

    /**
     * Keys must be the same codes LoadList adds, since lookups by code supply the row and dialog
     * titles.
     */
    private void loadHashTable() {
        // Hashtable to convert Livetrack24 code to String
        hashTable.put("1", "Paraglider");
        hashTable.put("2", "Flex wing FAI1");
        hashTable.put("4", "Rigid wing FAI5");
        hashTable.put("8", "Glider");
        hashTable.put("16", "Paramotor");
        hashTable.put("32", "Trike");
        hashTable.put("64", "Powered flight");
        hashTable.put("128", "Hot Air Balloon");
        hashTable.put("16385", "Walk");
        hashTable.put("16386", "Run");
        hashTable.put("16388", "Bike");
        hashTable.put("16400", "Hike");
        hashTable.put("16401", "Cycle");
        hashTable.put("16402", "Mountain Bike");
        hashTable.put("16403", "Motorcycle");
        hashTable.put("16500", "Windsurf");
        hashTable.put("16501", "Kitesurf");
        hashTable.put("16502", "Sailing");
        hashTable.put("16600", "Snowboard");
        hashTable.put("16601", "Ski");
        hashTable.put("16602", "Snowkite");
        hashTable.put("17100", "Car");
        hashTable.put("17101", "4x4 Car");
    }

    /**
     * Updates AppSettings first, then persists the same five values under keys prefixed by the
     * category code, which is the layout LoadActivitySettings reads back on the next onCreate.
     * Example: cat "16" with min_speed 20 and intervals 2 and 30 stores "16_min_speed" = "20.0",
     * "16_bAutoStop", "16_GpsLoggingThreadInterval" = "2", "16_Livetrack24ThreadInterval" = "30"
     * and "16_vname".
     */
    public void SaveActivitySettings(String cat,double min_speed,
                                     boolean bAutoStop,
                                     int GpsLoggingThreadInterval,
                                     int Livetrack24ThreadInterval,
                                     String vname){

        AppSettings.SetActivitySettings(cat, min_speed, bAutoStop, GpsLoggingThreadInterval, Livetrack24ThreadInterval, vname);
        //save to preferences
        SharedPreferences mySharedPreferences;
        // The file name and MODE_PRIVATE must match those in LoadActivitySettings, or saved values
        // would not be read back.
        mySharedPreferences = this.getSharedPreferences("TTLiveTrack24", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        // Numbers are stored as strings because LoadActivitySettings reads them with getString and
        // parses them; storing them as a float or int type would make that getString call throw
        // ClassCastException. String.valueOf(double) gives text such as "15.0", which
        // Double.valueOf accepts.
        editor.putString(cat + "_min_speed", String.valueOf(min_speed));
        editor.putBoolean(cat + "_bAutoStop", bAutoStop);
        // String.valueOf(int) gives a plain integer such as "2", which is what Integer.valueOf in
        // LoadActivitySettings needs; text like "2.0" would throw NumberFormatException there.
        editor.putString(cat + "_GpsLoggingThreadInterval", String.valueOf(GpsLoggingThreadInterval));
        editor.putString(cat + "_Livetrack24ThreadInterval", String.valueOf(Livetrack24ThreadInterval));
        editor.putString(cat + "_vname", vname );
        // commit writes synchronously on the calling thread, here the UI thread, so the values are
        // stored before the dialog is dismissed.
        editor.commit();

    }

    /**
     * Order matters here: settings must be in AppSettings, and the name table and list must be
     * filled before the adapter is attached, because getView reads all three as soon as rows are
     * drawn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load the settings of every activity, with defaults
        LoadActivitySettings();

        // The layout must be set before the findViewById calls below, which return null without
        // it.
        setContentView(R.layout.activity_activity_list);

        lv = (ListView) findViewById(R.id.listView1);
        buttonClose = (Button) findViewById(R.id.buttonClose);
        // Closing only finishes the screen; each OK has already committed its category, so nothing
        // is saved here.
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //create Livetrack24 hashtable
        loadHashTable();

        LoadList();

        // The flight_row id is only what ArrayAdapter's own getView would use; ItemAdapter's
        // getView inflates activity_row for the rows instead.
        adapter = new ItemAdapter(this, R.layout.flight_row, activitylist);

        lv.setAdapter(adapter);
        // Single-choice mode marks the tapped row as checked; the dialog itself is driven by the
        // click listener below.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        // Each tap builds a new Dialog for the tapped code; the final locals captured by the OK
        // handler tie that handler to this code and these fields.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                index=position;
                // position indexes activitylist directly, which holds the codes in the same order
                // the adapter shows them.
                final String activity = activitylist.get(position);

                final Dialog dialog = new Dialog(ActivityList.this);
                dialog.setContentView(R.layout.custom);
                // The title is the display name, e.g. "Paramotor" for code "16".
                String dialogTitle = hashTable.get(activity);
                dialog.setTitle(dialogTitle);
                final EditText minspeedEdit = (EditText) dialog.findViewById(R.id.editTextmin_speed);
                // Double.toString shows min_speed with a decimal, e.g. 15.0 as "15.0".
                String min_s = Double.toString(AppSettings.GetActivitySettings(activity).min_speed);
                minspeedEdit.setText(min_s);

                final EditText GpsLoggingThreadIntervalEdit = (EditText) dialog.findViewById(R.id.editTextGpsLoggingThreadInterval);
                // The interval is an int but goes through Double.toString, so 2 is shown as "2.0".
                // The OK handler therefore parses with Double.parseDouble, which accepts "2.0"
                // where Integer.parseInt would not, and then casts to int.
                String GpsLoggingThreadInterval_s = Double.toString(AppSettings.GetActivitySettings(activity).GpsLoggingThreadInterval);
                GpsLoggingThreadIntervalEdit.setText(GpsLoggingThreadInterval_s);

                final EditText Livetrack24ThreadIntervalEdit = (EditText) dialog.findViewById(R.id.editTextLivetrack24ThreadInterval);
                // Shown the same way as the GPS interval: 30 appears as "30.0".
                String Livetrack24ThreadInterval_s = Double.toString(AppSettings.GetActivitySettings(activity).Livetrack24ThreadInterval);
                Livetrack24ThreadIntervalEdit.setText(Livetrack24ThreadInterval_s);

                final EditText vnameEdit = (EditText) dialog.findViewById(R.id.editTextvname);
                // The vehicle name is shown and later saved as raw text; an empty field is saved
                // as an empty string.
                String vname_s = AppSettings.GetActivitySettings(activity).vname;
                vnameEdit.setText(vname_s);

                final CheckBox autostopCheckBox = (CheckBox) dialog.findViewById(R.id.checkBoxbAutoStop);
                // The checkbox starts from the stored flag; its state is read only when OK is
                // pressed.
                boolean bAutoStop = AppSettings.GetActivitySettings(activity).bAutoStop;
                autostopCheckBox.setChecked(bAutoStop);


                // Only this handler saves, so closing the dialog any other way leaves the settings
                // unchanged.
                Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // parseDouble throws NumberFormatException on empty or non-numeric text.
                        // Nothing is saved in that case, because the save comes after every parse:
                        // the dialog stays open for a correction.
                        try {
                            // Both "15" and "15.0" parse to the same min speed.
                            double min_s = Double.parseDouble(minspeedEdit.getText().toString());
                            // The cast truncates toward zero: "2.9" becomes 2, "-0.5" becomes 0,
                            // and values beyond int range become Integer.MAX_VALUE or
                            // Integer.MIN_VALUE.
                            int GpsLoggingThreadInterval_s = (int)Double.parseDouble(GpsLoggingThreadIntervalEdit.getText().toString());
                            int Livetrack24ThreadInterval_s = (int)Double.parseDouble(Livetrack24ThreadIntervalEdit.getText().toString());
                            String vname_s = vnameEdit.getText().toString();

                            boolean bAutoStop_s = autostopCheckBox.isChecked();

                            // activity is the code captured from the tapped row, so the values
                            // land under that code's preference keys and AppSettings entry.
                            SaveActivitySettings(activity, min_s, bAutoStop_s, GpsLoggingThreadInterval_s, Livetrack24ThreadInterval_s, vname_s);

                            // LoadList rebuilds the same 23 codes. The step that refreshes the
                            // screen is notifyDataSetChanged, which reruns getView so the row's
                            // summary shows the new min speed and AutoStop. Saving must come
                            // first, since getView reads the values from AppSettings.
                            LoadList();
                            adapter.notifyDataSetChanged();


                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(ActivityList.this, "Please enter numbers", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // show returns at once; the settings are applied later, inside the OK handler.
                dialog.show();
            }
        });

    }



    /**
     * Fixed list of 23 codes in display order, matching the keys of loadHashTable and the blocks
     * of LoadActivitySettings. It is called from onCreate and again after each save.
     */
    private void LoadList() {
        //Reset list
        activitylist.clear();

        // The list was cleared just above, so repeated calls leave exactly these 23 entries
        // instead of appending duplicates.
        activitylist.add("1");
        activitylist.add("2");
        activitylist.add("4");
        activitylist.add("8");
        activitylist.add("16");
        activitylist.add("32");
        activitylist.add("64");
        activitylist.add("128");
        activitylist.add("16385");
        activitylist.add("16386");
        activitylist.add("16388");
        activitylist.add("16400");
        activitylist.add("16401");
        activitylist.add("16402");
        activitylist.add("16403");
        activitylist.add("16500");
        activitylist.add("16501");
        activitylist.add("16502");
        activitylist.add("16600");
        activitylist.add("16601");
        activitylist.add("16602");
        activitylist.add("17100");
        activitylist.add("17101");



    }

    /**
     * Reads every category's five settings from preferences, falls back to per-category defaults
     * for keys never saved, and hands the results to AppSettings. Codes 1 to 64 default to
     * AutoStop on with min speed 15, except 25 for codes 2 and 4 and 30 for code 8. Code 128 and
     * every higher code default to AutoStop off and min speed 0. Every code defaults to intervals
     * 2 and 30 and the vehicle name "My vehicle".
     */
    private void LoadActivitySettings(){

        SharedPreferences mySharedPreferences;
        // Numbers come back as strings and are parsed, e.g. Double.valueOf("15.0") for min speed
        // and Integer.valueOf("30") for intervals, matching how SaveActivitySettings writes them.
        // Integer.valueOf needs a plain integer string, which SaveActivitySettings writes from an
        // int on every save.
        mySharedPreferences = this.getSharedPreferences("TTLiveTrack24", MODE_PRIVATE);

        //1 - paragliding
        AppSettings.SetActivitySettings("1",
                Double.valueOf(mySharedPreferences.getString("1" + "_min_speed", "15")),
                mySharedPreferences.getBoolean("1" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("1"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("1"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("1" + "_vname", "My vehicle")
            );

        //2 Deltaplano
        AppSettings.SetActivitySettings("2",
                Double.valueOf(mySharedPreferences.getString("2" + "_min_speed", "25")),
                mySharedPreferences.getBoolean("2" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("2"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("2"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("2" + "_vname", "My vehicle")
        );

        //4 Rigid Wing
        AppSettings.SetActivitySettings("4",
                Double.valueOf(mySharedPreferences.getString("4" + "_min_speed", "25")),
                mySharedPreferences.getBoolean("4" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("4"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("4"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("4" + "_vname", "My vehicle")
        );

        //8 Glider
        AppSettings.SetActivitySettings("8",
                Double.valueOf(mySharedPreferences.getString("8" + "_min_speed", "30")),
                mySharedPreferences.getBoolean("8" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("8"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("8"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("8" + "_vname", "My vehicle")
        );

        //16 PowerParagliding
        AppSettings.SetActivitySettings("16",
                Double.valueOf(mySharedPreferences.getString("16" + "_min_speed", "15")),
                mySharedPreferences.getBoolean("16" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("16"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16" + "_vname", "My vehicle")
        );

        //32 Trike
        AppSettings.SetActivitySettings("32",
                Double.valueOf(mySharedPreferences.getString("32" + "_min_speed", "15")),
                mySharedPreferences.getBoolean("32" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("32"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("32"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("32" + "_vname", "My vehicle")
        );

        //64 Powered flight
        AppSettings.SetActivitySettings("64",
                Double.valueOf(mySharedPreferences.getString("64" + "_min_speed", "15")),
                mySharedPreferences.getBoolean("64" + "_bAutoStop", true),
                Integer.valueOf(mySharedPreferences.getString("64"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("64"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("64" + "_vname", "My vehicle")
        );


        //128 Balloon
        AppSettings.SetActivitySettings("128",
                Double.valueOf(mySharedPreferences.getString("128" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("128" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("128"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("128"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("128" + "_vname", "My vehicle")
        );

        //16385 Walk
        AppSettings.SetActivitySettings("16385",
                Double.valueOf(mySharedPreferences.getString("16385" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16385" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16385"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16385"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16385" + "_vname", "My vehicle")
        );

        //16386 Running
        AppSettings.SetActivitySettings("16386",
                Double.valueOf(mySharedPreferences.getString("16386" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16386" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16386"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16386"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16386" + "_vname", "My vehicle")
        );

        //16388 Bike
        AppSettings.SetActivitySettings("16388",
                Double.valueOf(mySharedPreferences.getString("16388" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16388" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16388"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16388"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16388" + "_vname", "My vehicle")
        );


        //16400 Hiking
        AppSettings.SetActivitySettings("16400",
                Double.valueOf(mySharedPreferences.getString("16400" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16400" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16400"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16400"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16400" + "_vname", "My vehicle")
        );

        //16401 Cycling
        AppSettings.SetActivitySettings("16401",
                Double.valueOf(mySharedPreferences.getString("16401" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16401" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16401"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16401"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16401" + "_vname", "My vehicle")
        );

        //16402 Mountain Biking
        AppSettings.SetActivitySettings("16402",
                Double.valueOf(mySharedPreferences.getString("16402" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16402" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16402"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16402"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16402" + "_vname", "My vehicle")
        );

        //16403 Motorbiking
        AppSettings.SetActivitySettings("16403",
                Double.valueOf(mySharedPreferences.getString("16403" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16403" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16403"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16403"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16403" + "_vname", "My vehicle")
        );

        //16500 Windsurfing
        AppSettings.SetActivitySettings("16500",
                Double.valueOf(mySharedPreferences.getString("16500" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16500" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16500"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16500"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16500" + "_vname", "My vehicle")
        );

        //16501 Kitesurfing
        AppSettings.SetActivitySettings("16501",
                Double.valueOf(mySharedPreferences.getString("16501" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16501" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16501"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16501"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16501" + "_vname", "My vehicle")
        );

        //16502 Sailing
        AppSettings.SetActivitySettings("16502",
                Double.valueOf(mySharedPreferences.getString("16502" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16502" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16502"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16502"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16502" + "_vname", "My vehicle")
        );

        //16600 Snowboarding
        AppSettings.SetActivitySettings("16600",
                Double.valueOf(mySharedPreferences.getString("16600" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16600" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16600"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16600"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16600" + "_vname", "My vehicle")
        );

        //16601 Skiing
        AppSettings.SetActivitySettings("16601",
                Double.valueOf(mySharedPreferences.getString("16601" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16601" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16601"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16601"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16601" + "_vname", "My vehicle")
        );

        //16602 Snowkiting
        AppSettings.SetActivitySettings("16602",
                Double.valueOf(mySharedPreferences.getString("16602" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("16602" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("16602"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("16602"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("16602" + "_vname", "My vehicle")
        );

        //17100 Car
        AppSettings.SetActivitySettings("17100",
                Double.valueOf(mySharedPreferences.getString("17100" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("17100" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("17100"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("17100"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("17100" + "_vname", "My vehicle")
        );

        //17101 4x4 vehicle
        AppSettings.SetActivitySettings("17101",
                Double.valueOf(mySharedPreferences.getString("17101" + "_min_speed", "0")),
                mySharedPreferences.getBoolean("17101" + "_bAutoStop", false),
                Integer.valueOf(mySharedPreferences.getString("17101"  + "_GpsLoggingThreadInterval", "2")),
                Integer.valueOf(mySharedPreferences.getString("17101"  + "_Livetrack24ThreadInterval", "30")),
                mySharedPreferences.getString("17101" + "_vname", "My vehicle")
        );


    }

    /**
     * Inner, non-static class, so getView can read the outer hashTable directly.
     */
    private class ItemAdapter extends ArrayAdapter<String> {
        private ArrayList<String> objects;

        public ItemAdapter(Context context, int textViewResourceId,ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            // Keeps the caller's list itself, which is activitylist, so changes made by LoadList
            // show up here without a new adapter.
            this.objects = objects;
        }

        /**
         * Builds each row from the code at position: name from hashTable, a summary from
         * AppSettings, and an icon chosen by code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are recycled, so a view is inflated only when the ListView offers none to
            // reuse. Every field below is set on each call, which overwrites whatever the previous
            // row left in a reused view.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_row, null);
            }
            String cat = objects.get(position);
            // LoadList only adds literal codes, so cat is never null for the lists it builds; the
            // check just guards the lookups.
            if (cat != null) {
                // Despite their ids, date holds the category name and filename holds the settings
                // summary.
                TextView name_msg = (TextView) v.findViewById(R.id.date);
                TextView summary_msg = (TextView) v.findViewById(R.id.filename);
                ImageView image = (ImageView) v.findViewById(R.id.activityImage);

                name_msg.setText(hashTable.get(cat));

                // Locale.US keeps the format the same on any device locale. With zero fraction
                // digits the speed is rounded half-even by default, e.g. 15.0 gives "15", 15.5
                // gives "16" and 22.5 gives "22".
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);

                // Example: min_speed 15.0 and AutoStop true give "MinV=15 kmh - AutoStop=true".
                String summary = "MinV=" + nf.format(AppSettings.GetActivitySettings(cat).min_speed) + " kmh -";

                summary_msg.setText(summary + " AutoStop=" + Boolean.toString(AppSettings.GetActivitySettings(cat).bAutoStop));
                // The default icon is set first, so a recycled view never keeps the previous row's
                // icon when no branch below matches.
                image.setImageResource(R.drawable.icon_cat_2); //just default
                Log.d("LIST", "cat:" + cat);
                // Each listed code picks an icon resource by string comparison, and the chain
                // stops at the first match; a new code without a branch keeps the default set
                // above.
                if (cat.equals("1")) image.setImageResource(R.drawable.icon_cat_1) ;
                else if (cat.equals("2")) image.setImageResource(R.drawable.icon_cat_2) ;
                else if (cat.equals("4")) image.setImageResource(R.drawable.icon_cat_4) ;
                else if (cat.equals("8")) image.setImageResource(R.drawable.icon_cat_8) ;
                else if (cat.equals("16")) image.setImageResource(R.drawable.icon_cat_16) ;
                else if (cat.equals("32")) image.setImageResource(R.drawable.icon_cat_32) ;
                else if (cat.equals("64")) image.setImageResource(R.drawable.icon_cat_64) ;
                else if (cat.equals("128")) image.setImageResource(R.drawable.icon_cat_128);
                else if (cat.equals("16385")) image.setImageResource(R.drawable.icon_cat_16385) ;
                else if (cat.equals("16386")) image.setImageResource(R.drawable.icon_cat_16386) ;
                else if (cat.equals("16388")) image.setImageResource(R.drawable.icon_cat_16388) ;
                else if (cat.equals("16400")) image.setImageResource(R.drawable.icon_cat_16400) ;
                else if (cat.equals("16401")) image.setImageResource(R.drawable.icon_cat_16401) ;
                else if (cat.equals("16402")) image.setImageResource(R.drawable.icon_cat_16402) ;
                else if (cat.equals("16403")) image.setImageResource(R.drawable.icon_cat_16403);
                else if (cat.equals("16500")) image.setImageResource(R.drawable.icon_cat_16500) ;
                else if (cat.equals("16501")) image.setImageResource(R.drawable.icon_cat_16501) ;
                else if (cat.equals("16502")) image.setImageResource(R.drawable.icon_cat_16502) ;
                else if (cat.equals("16600")) image.setImageResource(R.drawable.icon_cat_16600) ;
                else if (cat.equals("16601")) image.setImageResource(R.drawable.icon_cat_16601) ;
                else if (cat.equals("16602")) image.setImageResource(R.drawable.icon_cat_16501) ;
                else if (cat.equals("17100")) image.setImageResource(R.drawable.icon_cat_17100) ;
                else if (cat.equals("17101")) image.setImageResource(R.drawable.icon_cat_17101) ;

            }
            // The same view is returned whether it was inflated or recycled.
            return v;
        }
    }


    
    

}

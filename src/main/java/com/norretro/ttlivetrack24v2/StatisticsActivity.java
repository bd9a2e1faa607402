/*
 * Builds a per-year, per-activity summary of stored tracks and shows it in a list. LoadingTask
 * scans the app's external files directory in the background and takes each .inf file whose base
 * name splits into six underscore parts. It groups each such file into a Flights entry by the
 * first part (year) and the fifth part (activity ID). Each Flights.update call reads the file's
 * start time, end time and a number, adds to the total duration, and either keeps the largest
 * height or sums the distance. onPostExecute then binds the list to ItemAdapter, and tapping a row
 * opens FlightList with that row's activity ID.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class StatisticsActivity extends Activity {

    private Button buttonClose;
    private ListView lv;
    /**
     * LoadingTask fills this on its background thread, and it reaches an adapter only in
     * onPostExecute; each refresh clears it first.
     */
    private ArrayList<Flights> flightlist = new ArrayList<Flights>();
    private ItemAdapter adapter;
    ProgressDialog progress;

    private int index = -1;
    boolean bLoading = false;

    /**
     * Shows the dialog before starting the task; the task's onPostExecute hides it again.
     */
    public void refreshList(){
        progress.show();
        progress.setProgress(0);
        new LoadingTask(this).execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        progress = new ProgressDialog(this);
        progress.setMax(100);
        progress.setMessage("Loading tracks ... ");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        buttonClose = (Button)findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                finish();
            }
        });

        lv=(ListView)findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos,
                                    long id) {
                {
                    // Only the activity ID goes to FlightList, not the row's year, so rows for the
                    // same activity in different years send the same extra.
                    String activityID = flightlist.get(pos).activityID;
                    index = pos;
                    // open the flight list for the selected activity
                    Intent e = new Intent(StatisticsActivity.this, FlightList.class);

                    Bundle b = new Bundle();
                    b.putString("ActivityID", activityID);
                    e.putExtras(b);
                    startActivity(e);
                    return;
                }
            }
        });

        refreshList();
    }

    private class ItemAdapter extends ArrayAdapter<Flights> {

        /**
         * This is the same list as flightlist, so positions here match those used by the click
         * listener.
         */
        private ArrayList<Flights> objects;

        public ItemAdapter(Context context, int textViewResourceId,
                           ArrayList<Flights> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.flight_row, null);
            }
            Flights o = objects.get(position);
            if (o != null) {
                TextView tt = (TextView) v.findViewById(R.id.date);
                TextView bt = (TextView) v.findViewById(R.id.filename);
                ImageView iv = (ImageView)v.findViewById(R.id.activityImage);


                String activityID = o.activityID.trim();

                String year = o.year;
                // Duration is in ms; e.g. 5430000 gives 1 hour and 5430000/60000 - 60 = 30
                // minutes, shown as "(01:30)".
                int hours = o.duration / 3600000;
                int min = o.duration / 60000 - hours * 60;

                String title = year + " Tracks: "+Integer.toString(o.N);

                String summary = String.format("(%02d:%02d)",hours,min);

                // Activity IDs 1, 2 and 4 show the highest height; every other ID shows summed
                // distance, matching how Flights.update stores them.
                if(activityID.equals("1") || activityID.equals("2") || activityID.equals("4") )
                {
                    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH); //ignore the device's locale for this
                    nf.setMaximumFractionDigits(0);
                    nf.setMinimumFractionDigits(0);
                    // Rounds to a whole number and strips grouping commas, so 12345.6 shows as
                    // 12346.
                    String fH = nf.format(o.maxH).replace(",","");
                    summary+=" MaxH: "+fH+" m";
                }
                else
                {
                    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH); //ignore the device's locale for this
                    nf.setMaximumFractionDigits(1);
                    nf.setMinimumFractionDigits(1);
                    // Converts summed meters to km with exactly one decimal, e.g. 15300 shows as
                    // 15.3.
                    String fKm = nf.format(o.meters/1000.0);

                    summary+=" Dist: "+fKm+" km";
                }

                tt.setText(title);
                bt.setText(summary);

                // IDs without a matching branch below keep this default icon.
                iv.setImageResource(R.drawable.icon_cat_2); //default

                if(activityID.equals("1"))
                    iv.setImageResource(R.drawable.icon_cat_1);
                else if(activityID.equals("2"))
                    iv.setImageResource(R.drawable.icon_cat_2);
                else if(activityID.equals("4"))
                    iv.setImageResource(R.drawable.icon_cat_4);
                else if(activityID.equals("8"))
                    iv.setImageResource(R.drawable.icon_cat_8);
                else if(activityID.equals("32"))
                    iv.setImageResource(R.drawable.icon_cat_32);
                else if(activityID.equals("64"))
                    iv.setImageResource(R.drawable.icon_cat_64);
                else if(activityID.equals("128"))
                    iv.setImageResource(R.drawable.icon_cat_128);
                else if(activityID.equals("16385"))
                    iv.setImageResource(R.drawable.icon_cat_16385);
                else if(activityID.equals("16386"))
                    iv.setImageResource(R.drawable.icon_cat_16386);
                else if(activityID.equals("16388"))
                    iv.setImageResource(R.drawable.icon_cat_16388);
                else if(activityID.equals("16400"))
                    iv.setImageResource(R.drawable.icon_cat_16400);
                else if(activityID.equals("16401"))
                    iv.setImageResource(R.drawable.icon_cat_16401);
                else if(activityID.equals("16402"))
                    iv.setImageResource(R.drawable.icon_cat_16402);
                else if(activityID.equals("16403"))
                    iv.setImageResource(R.drawable.icon_cat_16403);
                else if(activityID.equals("16501"))
                    iv.setImageResource(R.drawable.icon_cat_16501);
                else if(activityID.equals("16502"))
                    iv.setImageResource(R.drawable.icon_cat_16502);
                else if(activityID.equals("16600"))
                    iv.setImageResource(R.drawable.icon_cat_16600);
                else if(activityID.equals("16601"))
                    iv.setImageResource(R.drawable.icon_cat_16601);
                else if(activityID.equals("17100"))
                    iv.setImageResource(R.drawable.icon_cat_17100);
                else if(activityID.equals("17101"))
                    iv.setImageResource(R.drawable.icon_cat_17101);
            }
            return v;
        }
    }

    /**
     * One row of the list, holding the totals for all tracks that share a year and activity ID; N
     * counts the tracks and info holds N as text.
     */
    public class Flights{
        public String activityID = "0";
        public String year;
        public int N = 0;
        public String info = "";
        public double meters = 0;
        public double maxH = 0;
        public int duration = 0;

        public Flights(String pYear, String pactivityID){
            year = pYear;
            activityID = pactivityID;
        }

        /**
         * Takes the base name without its extension and reads its .inf file as three lines: start
         * time, end time (both HHmmss) and a height or distance value.
         */
        public void update(String filename){
            File rootDir = getExternalFilesDir(null);
            File inFile = new File(rootDir + "/"+filename + ".inf");
            boolean infFound = inFile.exists();

            SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
            if(infFound) {

                try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
                    String startTimeS = br.readLine();
                    String endTimeS = br.readLine();

                    Date startTime = dateFormat.parse(startTimeS);
                    Date endTime = dateFormat.parse(endTimeS);

                    double heightOrDistance = Double.parseDouble(br.readLine());

                    // Both times parse against the same day, so a track that runs past midnight
                    // gives a negative difference: it ended the next day.
                    int difference = (int) (endTime.getTime() - startTime.getTime());
                    // For example, start 235000 and end 001000 give 600000 - 85800000 = -85200000,
                    // plus 86400000 is 1200000 ms, i.e. 20 minutes.
                    if (difference < 0)
                        difference += 24 * 3600000;

                    this.duration += difference;

                    // For IDs 1, 2 and 4 the value is kept as a maximum over the tracks; for the
                    // rest it is added to the running distance.
                    if(activityID.equals("1") || activityID.equals("2") || activityID.equals("4") ) {
                        this.maxH = Math.max(this.maxH,heightOrDistance);
                    }
                    else{
                        this.meters+=heightOrDistance;
                    }

                } catch (Exception e) {
                    // A missing line or an unparsable value skips this file's totals; the message
                    // goes through Log, which currently discards it.
                    Log.d("LIST", "error:" + Log.getStackTraceString(e));
                }
            }

            // Runs whether or not the file was read, so N counts every track seen, including ones
            // whose data failed to parse.
            this.N++;
            this.info = Integer.toString(this.N);
        }
    }

    /**
     * Runs the directory scan off the UI thread, reports progress to the shared dialog and
     * rebuilds the adapter when done.
     */
    public class LoadingTask extends AsyncTask<Integer, Integer, Integer> {
        private Context context;

        public LoadingTask(Context context){
            this.context = context;
        }

        protected Integer doInBackground(Integer...params) {

            // Cleared first so a refresh does not add tracks onto the previous counts.
            flightlist.clear();
            File space = getExternalFilesDir(null);

            File[] files;
            files = space.listFiles();

            // listFiles gives null when the directory cannot be listed; the task then ends with an
            // empty list, and onPostExecute still binds it and hides the dialog.
            if (files == null) return 0;

            // Sorts names in reverse lexicographic order; with the year as the first name part,
            // later years are met first, so their groups come first in the list.
            Arrays.sort(files, new Comparator< File >() {
                public int compare(File s1, File s2) {
                    return (s2.getName().compareTo(s1.getName()));
                }
            });

            int max = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(".inf")) max++;
            }
            // The max is set to the .inf count, and progress below is the share of all files
            // on that scale.
            progress.setMax(max);

            if (files != null) {
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // For example, with 10 files of which 4 are .inf, at i = 4 progress is
                        // 5/10*4 = 2 of 4.
                        int progr = (int)(((double)(i+1)/files.length)*max);
                        publishProgress(progr);

                        if (!files[i].isDirectory()) {
                            if (files[i].getName().endsWith(".inf")) {

                                String s = files[i].getName();
                                // Drops the .inf extension, leaving the base name that update uses
                                // to rebuild the path.
                                int pos = s.lastIndexOf(".");
                                if (pos > 0)
                                    s = s.substring(0, pos);

                                String[] parts = s.split("_");

                                // Names with any other number of underscore parts are skipped and
                                // not counted.
                                if(parts.length != 6) continue;

                                String year = parts[0];
                                String activityID = parts[4];

                                //add to list
                                Flights found = null;
                                boolean ok = false;
                                // Linear search for an existing group with the same activity ID
                                // and year; found keeps the last entry checked, so only ok tells
                                // whether it actually matched.
                                for (int n = 0; n < flightlist.size(); n++) {
                                    found = flightlist.get(n);
                                    if (found.activityID.equals(activityID) && found.year.equals(year)) {
                                        ok = true;
                                        break;
                                    }
                                }

                                if (!ok) {
                                    Flights newF = new Flights(year, activityID);
                                    flightlist.add(newF);
                                    found = newF;
                                }

                                // Each accepted track is added to exactly one group.
                                found.update(s);
                            }
                        }
                    }
                }
            }

            bLoading = false;
            return 0;

        }

        /**
         * Runs on the UI thread, so the dialog is updated here rather than from doInBackground.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress[0]);
            StatisticsActivity.this.progress.setProgress(progress[0]);
        }

        /**
         * Rebuilds the adapter over flightlist on the UI thread each time loading ends, then hides
         * the dialog.
         */
        public void onPostExecute(Integer result) {
            lv = (ListView) findViewById(R.id.listView1);
            adapter = new ItemAdapter(context, R.layout.flight_row, flightlist);
            lv.setAdapter(adapter);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            progress.hide();
        }
    }

}

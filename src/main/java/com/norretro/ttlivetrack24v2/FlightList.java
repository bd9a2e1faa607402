/*
 * Lists the track (.igc) files in the app's external files folder and offers per-track actions
 * through a context menu. onCreate builds a shared progress dialog and calls refreshList, which
 * runs a LoadingTask. On its worker thread the task sorts the folder by name, descending, and
 * builds a Flight for each track whose name splits into six underscore-separated parts, optionally
 * filtered by an ActivityID intent extra; onPostExecute then swaps the result into flightlist
 * behind a new ItemAdapter. Each Flight takes its date and activity ID from that name, its
 * duration and height or distance from a cached .inf file or a scan of the IGC fixes, and its
 * upload state from files sharing its base path. A tap stores the row in index and opens the menu,
 * and the menu handler, the delete listener and the upload thread all read flightlist through that
 * index.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightList extends Activity {
	/**
	 * Backs the list view, so list positions index straight into it; LoadingTask.onPostExecute
	 * replaces the whole object rather than editing it.
	 */
	private ArrayList<Flight> flightlist = new ArrayList<Flight>();
	private Button buttonClose;
	private ListView lv;
	private ItemAdapter adapter;
	/**
	 * Position of the row whose menu is open; it stays -1 until a row is tapped, and the delete
	 * listener does nothing while it is -1.
	 */
	private int index = -1;
	/**
	 * Shared by loading and uploading; it is created in onCreate, so refreshList must not run
	 * before that point, because it calls show on it.
	 */
	ProgressDialog progress;
	/**
	 * True from onCreate until a load finishes its worker step.
	 */
	boolean bLoading = false;

	/**
	 * Serves both the Yes and No buttons; only BUTTON_POSITIVE acts. It deletes every file whose
	 * name up to its last dot equals the flight's name. For flight "a_b" that removes "a_b.igc",
	 * "a_b.inf", "a_b.xco" and the other same-base files, but not "a_b_srv.lxc", whose base is
	 * "a_b_srv".
	 */
	DialogInterface.OnClickListener dialogDeleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Click on Yes
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (index == -1)
					return;
				boolean bDeleted = false;
				String name = flightlist.get(index).getName();
				File[] list = getExternalFilesDir(null).listFiles();
				for (File f : list) {
					if (getFileNameWithoutExtension(f).equals(name)) {
						f.delete();
						bDeleted = true;
					}
				}
				// The list is reloaded only when at least one file was removed.
				if (bDeleted) {
					refreshList();
				}
			}
		}
	};

	/**
	 * Pops up an upload result and then reloads the list, so a Flight rebuilt from disk shows any
	 * new upload state. The title is the same for every service that calls this.
	 */
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("UPLOADING");
		builder.setPositiveButton("OK", null);
		builder.setMessage(msg);
		builder.show();
		refreshList();

	}

	/**
	 * Shows the dialog and starts a new LoadingTask, which hides the dialog in onPostExecute. Each
	 * call builds a new task because an AsyncTask instance can be executed only once.
	 */
	public void refreshList(){
		progress.setMessage("Loading tracks ... ");
		progress.show();
		progress.setProgress(0);

		LoadingTask runner = new LoadingTask(this);
		runner.execute();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);

		bLoading = true;

		// Must exist before the refreshList call at the end of onCreate.
		progress = new ProgressDialog(this);
		progress.setMax(100);
		progress.setMessage("Loading tracks ... ");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		buttonClose = (Button) findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv = (ListView) findViewById(R.id.listView1);

		// A plain tap, not only a long press, opens the row's context menu. The position is stored
		// in index first, because onCreateContextMenu reads it.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
									long id) {

				index = position;
				registerForContextMenu(lv);
				v.showContextMenu();
			}
		});

		// First load of the list; the dialog stays up until the task's onPostExecute.
		refreshList();


	}

	private int loadIGC() {

		flightlist.clear();

		File folder = getExternalFilesDir(null);
		if (folder == null)
			return 0;
		File[] list = folder.listFiles();
		if (list == null)
			return 0;
		int igcCount = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().endsWith(".igc"))
				igcCount++;

		}
		// sort the list, newest first
		Arrays.sort(list, new Comparator<File>() {

			public int compare(final File object1, final File object2) {
				return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
			}
		});
	   progress.setMax(igcCount);


		if (list != null && list.length > 0) {
			int idx = 0;

			for (int i = 0; i < list.length; i++) {
				if (!list[i].isDirectory() && list[i].getName().endsWith(".igc")) {
					idx++;
					progress.setProgress(idx*100);

					String name = list[i].getName();
					int posx = name.lastIndexOf(".");
					if (posx > 0) {
						name = name.substring(0, posx);
					}
					String[] values = name.split("_");
					if (values.length == 6) {

						String activityID = "";
						final Bundle bundle = getIntent().getExtras();
						Log.d("STAT","ActivityIDssssssssssssss " + "");

						if (bundle!=null) {
							activityID = bundle.getString("ActivityID");
						}
						Log.d("STAT","ActivityID " + activityID);

						if (activityID == "") {
							flightlist.add(new Flight(name));
						} else {
							if (values[4].equals(activityID))
								flightlist.add(new Flight(name));
						}

					}

				}
			}
		}

		bLoading = false;
		return 0;
	}

	/**
	 * Builds the menu only for the list view. The title strings set here are what
	 * onContextItemSelected matches on, so renaming an item must be mirrored there.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listView1) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			Flight flight = flightlist.get(info.position);
			menu.setHeaderTitle(flight.name);
			// When the tapped row is 0 and holds the track being recorded, the menu gets a header
			// but no items.
			if (index == 0) {
				String name;
				name = flight.getName();
				if (AppSettings.getCurrentFileName().equals(name))
					return;
			}
			// The XContest items, and also the XCglobe send item here, are offered for activity
			// IDs 1, 2 and 4; LeonardoXC also allows 16. onContextItemSelected separately accepts
			// 8 for XCglobe.
			boolean XContest_Enabled = flight.getactivityID().equals("1")
					|| flight.getactivityID().equals("2")
					|| flight.getactivityID().equals("4");

			boolean LeonardoXC_Enabled = flight.getactivityID().equals("1")
					|| flight.getactivityID().equals("2")
					|| flight.getactivityID().equals("4")
					|| flight.getactivityID().equals("16");

			// Fixed at false, so both Doarama items stay hidden whatever the flight's flags say.
			boolean doarama_Enabled = false;

			boolean bSentToXcontest = flight.getSentToXContest();
			menu.add(0, 0, 0, "View Map");
			// Each service's send item hides once its sent flag is set. Each view item follows the
			// flag alone, except Doarama, which is also gated by doarama_Enabled.
			menu.add(0, 1, 1, "Send to XContest").setVisible(XContest_Enabled && !bSentToXcontest);
			menu.add(0, 2, 2, "View on XContest").setVisible(bSentToXcontest);
			menu.add(0, 3, 3, "Send to XCglobe").setVisible(XContest_Enabled && !flight.getSentToXCglobe());
			menu.add(0, 4, 4, "View on XCglobe").setVisible(flight.getSentToXCglobe());
			menu.add(0, 5, 5, "Send to Doarama").setVisible(doarama_Enabled && !flight.getSentToDoarama());
			menu.add(0, 6, 6, "View on Doarama").setVisible(doarama_Enabled && flight.getSentToDoarama());
			menu.add(0, 7, 7, "Send to LeonardoXC").setVisible(LeonardoXC_Enabled && !flight.getSentToLeonardoXC());
			menu.add(0, 8, 8, "View on LeonardoXC").setVisible(flight.getSentToLeonardoXC());
			menu.add(0, 9, 9, "Share");
			menu.add(0, 10, 10, "Delete");
		}
	}

	/**
	 * Uploads the flight at index from a background thread. Every dialog call goes through
	 * runOnUiThread because views may only be touched on the UI thread. Activity IDs other than 1,
	 * 2 and 4 skip the upload and only report a message.
	 */
	public class sendToXContestThread extends Thread {
		@Override
		public void run() {
			String msg;

			if (flightlist.get(index).getactivityID().equals("1")
					|| flightlist.get(index).getactivityID().equals("2")
					|| flightlist.get(index).getactivityID().equals("4")
					) {


				runOnUiThread(new Runnable() {
					public void run() {
						progress.setMessage("Sending track  ... wait");
						progress.show();
						progress.setProgress(50);
					}
				});

				ActivitySettings a = AppSettings.GetActivitySettings(flightlist.get(index).getactivityID());
				XContest x = new XContest(AppSettings.getxcontestUser(), AppSettings.getxcontestPassword(), flightlist.get(index).getactivityID(), flightlist.get(index).getName(),AppSettings.getxc_glider_catg(),  a.vname);

				// The upload call runs here, off the UI thread, and its boolean result picks the
				// message.
				if (x.sendToXContest()) {
					// uploaded
					msg = "successfully sent";
				} else {
					msg = "Error sending";

				}
			}else{
				msg="Can not sent this activity";
			}

			// showAlertDialog also calls refreshList, so the list is reloaded after every attempt.
			// Exceptions from hiding the dialog or showing the alert are printed, not rethrown.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						progress.hide();
						showAlertDialog(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		// The position is read again from the menu info, not taken from the tap handler, so
		// keyboard or long-press opening uses the right row.
		index = menuInfo.position;

		// The track being recorded at row 0 is left alone: false is returned and nothing happens.
		if (index == 0) {
			String name;
			name = flightlist.get(index).getName();
			if (AppSettings.getCurrentFileName().equals(name))
				return false;
		}

		if (flightlist.get(index).getIGCFilename() == null)
			return true;

		// Dispatch is by the item's title text, matched against the strings added in
		// onCreateContextMenu.
		String sTitle = item.toString();

		// This only asks for confirmation; dialogDeleteClickListener does the deletion, using the
		// index set above.
		if (sTitle.equals("Delete")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure?")
					.setPositiveButton("Yes", dialogDeleteClickListener)
					.setNegativeButton("No", dialogDeleteClickListener).show();

		}
		// The map screen gets the absolute .igc path as its only input.
		if (sTitle.equals("View Map")) {
			String filename = flightlist.get(index).getIGCFilename();
			Intent intent = new Intent(FlightList.this,
					GoogleMapsDrawPath.class);
			intent.putExtra("igc_filePath", filename);
			startActivity(intent);

		}
		// A new thread is started for each request; it reads flightlist and index when it runs.
		if (sTitle.equals("Send to XContest")) {
			final Thread b = new sendToXContestThread();
			b.start();
		}



		if (sTitle.equals("Send to Doarama")) {
			String msg = "successfully sent";
			Doarama x = new Doarama();
			if (!x.sendToDoarama(flightlist.get(index).getactivityID(), flightlist.get(index).getName())) {
				msg = "Error sending";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("DOARAMA");
			builder.setPositiveButton("OK", null);
			builder.setMessage(msg);
			builder.show();
			refreshList();
		}


		if (sTitle.equals("View on XContest")) {
			// flightUrl holds the text "null" unless a successful .xco result set it, so that
			// literal means no link.
			String sUrl = flightlist.get(index).flightUrl;
			if (!sUrl.equals("null")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(sUrl));
				startActivity(intent);

			}
		}

		if (sTitle.equals("View on Doarama")) {
			String sUrl = Doarama.getDoarama_api_url()+ "../../../view/" + flightlist.get(index).getDoaramaVisualizationID();
			if (!sUrl.equals("null")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(sUrl));
				startActivity(intent);

			}
		}

		if (sTitle.equals("Send to XCglobe")) {
			String msg = "successfully sent";

			// XCglobe accepts activity IDs 1, 2, 4 and 8. The upload runs on the UI thread, unlike
			// XContest, and is followed by a result popup and a reload.
			if (flightlist.get(index).getactivityID().equals("1")
					|| flightlist.get(index).getactivityID().equals("2")
					|| flightlist.get(index).getactivityID().equals("4")
					|| flightlist.get(index).getactivityID().equals("8")
					) {
				XCglobe x = new XCglobe();
				ActivitySettings a = AppSettings.GetActivitySettings(flightlist.get(index).getactivityID());
				if (!x.sendToXCglobe(AppSettings.getxcglobeUser(), AppSettings.getxcglobePassword(),flightlist.get(index).getactivityID(), flightlist.get(index).getName(), a.vname)) {
					msg = "Error sending";
				}
			}else{
				msg="Can not sent this activity";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("XCglobe");
			builder.setPositiveButton("OK", null);
			builder.setMessage(msg);
			builder.show();
			refreshList();

		}

		if (sTitle.equals("View on XCglobe")) {
			File f = new File(flightlist.get(index).getXCGFilename());
			if (f.exists()) {
				try {
					BufferedReader buf = new BufferedReader(new FileReader(f));

					String sUrl = "";
					sUrl = buf.readLine();

					sUrl = sUrl.substring(4, sUrl.length());
					buf.close();
					if (!sUrl.equals("null")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sUrl));
						startActivity(intent);

					}
				} catch (IOException e) {
				}

			}
		}

		// This and the next branch only show a toast and open a store listing. They try the
		// market: scheme first and fall back to the web page when no app handles it, then return
		// true early.
		if (sTitle.equals("Send to LeonardoXC")) {
			Context context = getApplicationContext();
			Toast.makeText(context, "PRO feature", Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.norretro.ttlivetrack24v2.pro")));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.norretro.ttlivetrack24v2.pro")));
			}
			return true;
		}
		if (sTitle.equals("View on LeonardoXC")) {
			Context context = getApplicationContext();
			Toast.makeText(context, "PRO feature", Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.norretro.ttlivetrack24v2.pro")));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.norretro.ttlivetrack24v2.pro")));
			}
			return true;
		}

		// Sends whichever of the .igc, .kml and .gpx files exist as content URIs. The
		// read-permission flag lets the receiving app open them, and the authority string must
		// match the FileProvider declared for the app, or getUriForFile throws.
		if (sTitle.equals("Share")) {

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TTLiveTrack24 files.");
			sendIntent.setType("text/plain");
			ArrayList<Uri> files = new ArrayList<Uri>();

			File fIGC = new File(flightlist.get(index).getIGCFilename());
			if (fIGC.exists()) {
				files.add(FileProvider.getUriForFile(FlightList.this,"com.norretro.ttlivetrack24v2",fIGC));
			}

			File fKML = new File(flightlist.get(index).getKMLFilename());
			if (fKML.exists()) {
				files.add(FileProvider.getUriForFile(FlightList.this,"com.norretro.ttlivetrack24v2",fKML));

			}

			File fGPX = new File(flightlist.get(index).getGPXFilename());
			if (fGPX.exists()) {
				files.add(FileProvider.getUriForFile(FlightList.this,"com.norretro.ttlivetrack24v2",fGPX));
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(sendIntent);

		}

		return true;
	}

	/**
	 * Checks for a dot with indexOf but cuts at lastIndexOf, so "a.b.igc" becomes "a.b". A name
	 * with no dot, or whose first dot is at position 0 such as ".nomedia", is returned whole.
	 */
	String getFileNameWithoutExtension(File file) {
		String fileName;

		fileName = file.getName();
		int pos = fileName.indexOf(".");
		if (pos > 0) {
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return fileName;
	}

	private void initList() {
		lv = (ListView) findViewById(R.id.listView1);

		adapter = new ItemAdapter(FlightList.this, R.layout.flight_row,
				flightlist);
		lv.setAdapter(adapter);

		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
									long id) {

				index = position;
				registerForContextMenu(lv);
				v.showContextMenu();
			}
		});

	}

	/**
	 * One row of the list. The constructor does all the file reading, so each instance is a
	 * snapshot from load time; a later upload shows only after a reload.
	 */
	public class Flight {
		private String name = "";
		/**
		 * Stays "0" when the name does not split into six parts.
		 */
		private String activityID = "0";
		/**
		 * Left null for the track being recorded, because the constructor returns before setting
		 * it.
		 */
		private String filename;
		private String info = "";
		private String date;
		/**
		 * The literal text "null" marks that there is no XContest link.
		 */
		private String flightUrl="null";
		private boolean bSentToXContest = false;
		private boolean bSentToXCglobe = false;
		private boolean bSentToDoarama = false;
		private boolean bSentToLeonardoXC = false;
		private String doaramaActivityID = "";
		private String doaramaVisualizationID = "";


		public boolean getSentToXContest() {
			return bSentToXContest;
		}

		public boolean getSentToXCglobe() {
			return bSentToXCglobe;
		}

		public boolean getSentToDoarama() {
			return bSentToDoarama;
		}

		public boolean getSentToLeonardoXC() {
			return bSentToLeonardoXC;
		}

		public String getDoaramaVisualizationID() {
			return this.doaramaVisualizationID;
		}

		/**
		 * Expects a base name made of six underscore-separated parts. For "aa_bb_cc_dd_1_ee", date
		 * becomes "cc/bb/aa : dd" and activityID becomes "1". name keeps the text exactly as
		 * passed, because every derived file path is built from it.
		 */
		public Flight(String sName) {

			int posx = sName.lastIndexOf(".");
			String sBaseName = sName;
			if (posx > 0) {
				sBaseName = sName.substring(0, posx);
			}
			String[] values = sBaseName.split("_");
			this.name = sName;
			if (values.length == 6) {
				this.date = values[2] + "/" + values[1] + "/" + values[0]
						+ " : " + values[3];
				this.activityID = values[4];
			}
			// The running track gets "Running .." and skips the scan, the cache and the upload
			// flags.
			if (AppSettings.getCurrentFileName().equals(sName)) {
				this.info = "Running ..";
				return;
			}
			filename = getExternalFilesDir(null) + "/" + sName + ".igc";

			File f = new File(this.getIGCFilename());
			File fout = new File(this.getXCOFilename());
			File fXCG = new File(this.getXCGFilename());
			File fLXC = new File(this.getLXCFilename());
			File doaFile = new File(this.getDOAFilename());
			File infoFile = new File(this.getINFOFilename());


			try {
				SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
				Date d1 = null;
				Date d2 = null;
				double heightOrDistance = 0.0;

				// The .inf cache holds three lines: start time as HHmmss, end time as HHmmss, and
				// the height or distance value. Any failure reading it falls back to a full
				// rescan.
				boolean bInfoExists = infoFile.exists();

				// cached start time, end time and value from a previous scan
				if (bInfoExists) {
					try (BufferedReader buf = new BufferedReader(new FileReader(
								infoFile))) {
						String a = buf.readLine();

						d1 = sdf.parse(a);
						a = buf.readLine();
						d2 = sdf.parse(a);
						a = buf.readLine();
						heightOrDistance = Double.parseDouble(a);

					} catch (Exception e) {
						bInfoExists = false;
						Log.d("LIST", "error:" + Log.getStackTraceString(e));
					}
				}

				// Rescans the whole IGC file; d1 and d2 end up as the times of the first and last
				// B records.
				if (!bInfoExists) {
					BufferedReader bufI = new BufferedReader(
							new FileReader(f));
					double dist = 0.0;
					double dMaxAltitude = 0.0;
					double dAltitude_old = 0.0;
					double dAltitude = 0.0;
					double  dlat_old=0.0;
					double dlng_old=0.0;
					double dlat=0.0;
					double dlng=0.0;

					while (true) {
						String nmeastring = bufI.readLine();
						if (nmeastring == null) {
							break;
						}

						// IGC fix record
						if (nmeastring.startsWith("B")) {
							// Fixed columns of a B record: time at 1-6, latitude degrees, minutes
							// and thousandths at 7-13 with N/S at 14, longitude at 15-22 with E/W
							// at 23, and altitude digits at 30-34.
							String strTime = nmeastring.substring(1, 7);
							int Latdeg = Integer.parseInt(nmeastring.substring(
									7, 9));
							int Latmin = Integer.parseInt(nmeastring.substring(
									9, 11));
							int Latdeci = Integer.parseInt(nmeastring
									.substring(11, 14));
							char Nindicator = nmeastring.charAt(14);
							int Lngdeg = Integer.parseInt(nmeastring.substring(
									15, 18));
							int Lngmin = Integer.parseInt(nmeastring.substring(
									18, 20));
							int Lngdeci = Integer.parseInt(nmeastring
									.substring(20, 23));
							char Eindicator = nmeastring.charAt(23);
							dAltitude = Integer.parseInt(nmeastring.substring(
									30, 35));

							// Minutes plus thousandths are turned into degrees. Digits "4712345"
							// with N give 47 + 12.345/60 = 47.20575; S or W flips the sign.
							double dDecimalLat = (Latdeg + (Latmin + Latdeci / 1e3) / 60)
									* (Nindicator == 'N' ? 1 : -1);
							double dDecimalLng = (Lngdeg + (Lngmin + Lngdeci / 1e3) / 60)
									* (Eindicator == 'E' ? 1 : -1);

							dlat = dDecimalLat;
							dlng = dDecimalLng;

							// A segment is added only when the previous latitude and longitude are
							// both nonzero, which is how the first fix is skipped.
							if ((dlat_old!=0.0) && (dlng_old!=0.0)) {
								double dmeters = haversine(dlat_old, dlng_old, dlat, dlng);
								// Combines the horizontal haversine meters with the altitude
								// change by Pythagoras: 300 m across and 400 m of climb add 500 m.
								dmeters = dmeters*dmeters + (dAltitude-dAltitude_old)*(dAltitude-dAltitude_old);
								dmeters = Math.sqrt(dmeters);

								dist = dist + dmeters;
							}
							dlat_old = dlat;
							dlng_old = dlng;
							dAltitude_old = dAltitude;
							dMaxAltitude = Math.max(dMaxAltitude, dAltitude);
							d2 = sdf.parse(strTime);
							if (d1 == null)
								d1 = d2;

						}
					}


					bufI.close();
					// Activity IDs 1, 2 and 4 report maximum altitude; every other ID reports the
					// summed 3D distance.
					if (this.activityID.equals("1")
							|| this.activityID.equals("2")
							|| this.activityID.equals("4")
							)
						heightOrDistance = dMaxAltitude;
					else
						heightOrDistance = dist;
					// The cache is written only when at least one fix was parsed, so a file with
					// no B records is rescanned on every load.
					if (d1 != null && d2 != null) {
						BufferedWriter bufOut = new BufferedWriter(
								new FileWriter(infoFile));
						bufOut.write(sdf.format(d1));
						bufOut.write("\n");
						bufOut.write(sdf.format(d2));
						bufOut.write("\n");
						if (this.activityID.equals("1")
								|| this.activityID.equals("2")
								|| this.activityID.equals("4")
								)
							bufOut.write(Double.toString(dMaxAltitude));
						else
							bufOut.write(Double.toString(dist));
						bufOut.close();
					}

				}


				if (d1 != null && d2 != null) {
					// A track that runs past midnight ended the next day.
					if (d2.before(d1))
						d2 = new Date(d2.getTime() + 24 * 3600000);
					// The cast applies to the millisecond difference before dividing. For 10:30:00
					// to 12:45:30 the gap is 8,130,000 ms, which gives hours 2 and minutes 135 -
					// 120 = 15, shown as "(02:15)".
					int hours = (int) (d2.getTime() - d1.getTime()) / (1000 * 60 * 60);
					int min = (int) (d2.getTime() - d1.getTime()) / (1000 * 60) - (hours * 60);
					this.info = String.format("(%02d:%02d)", hours,
							min);
				} else {
					this.info = "(00:00)";

				}
				// Uses English formatting so the decimal mark is a dot. Height keeps no decimals
				// and drops grouping commas, so 1234.6 shows as "1235". Distance is converted to
				// km with one decimal, so 12360 m shows as "12.4".
				if (this.activityID.equals("1")
						|| this.activityID.equals("2")
						|| this.activityID.equals("4")
						)  {
					NumberFormat formatter = NumberFormat
							.getInstance(Locale.ENGLISH);
					formatter.setMaximumFractionDigits(0);
					formatter.setMinimumFractionDigits(0);
					this.info += " MaxH: " + formatter.format(heightOrDistance).replace(",", "") + " m";
				} else {
					NumberFormat formatter = NumberFormat
							.getInstance(Locale.ENGLISH);
					formatter.setMaximumFractionDigits(1);
					formatter.setMinimumFractionDigits(1);
					this.info += " Dist: "
							+ formatter.format(heightOrDistance / 1000) + " km";
				}
				// Upload state comes only from whether these files exist. The .lxc name depends on
				// the current LeonardoXC server setting, so changing that server changes which
				// file counts.
				if (fXCG.exists()) {
					bSentToXCglobe = true;

				}

				if (fLXC.exists()) {
					bSentToLeonardoXC = true;
				};

				// Only the last line of the .xco file is parsed as JSON. When success is true, the
				// XContest flag is set, " - XC" is appended, and form.extinfo.flightUrl is read; a
				// "null" URL is swapped for a fixed page link. A JSON error here skips the Doarama
				// check below.
				if (fout.exists()) {
					BufferedReader buff = new BufferedReader(
							new FileReader(fout));
					String ln = "";
					while (true) {
						String nmeastring = buff.readLine();
						if (nmeastring == null) {
							break;
						}
						if (nmeastring != null) {
							ln = nmeastring;
						}
					}
					buff.close();

					JSONObject jsonRootObject = new JSONObject(ln);
					JSONObject inform = jsonRootObject.getJSONObject("form");
					int uploaded = inform.getInt("phase");
					boolean success = jsonRootObject.getBoolean("success");

					if (success) {
						bSentToXContest = true;
						this.info = this.info + " - XC";
						JSONObject extinfo = inform.getJSONObject("extinfo");
						flightUrl = extinfo.getString("flightUrl");
						if (flightUrl.equals("null"))
							flightUrl ="https://www.xcontest.org/world/en/my-flights/";

					}

				}
				// The last line is JSON, and the flight counts as sent only when both activityID
				// and visualizationID are non-empty.
				if (doaFile.exists()) {
					BufferedReader buff = new BufferedReader(new FileReader(doaFile));
					String ln = "";
					while (true) {
						String nmeastring = buff.readLine();
						if (nmeastring == null) {
							break;
						}

						ln = nmeastring;
					}

					buff.close();

					JSONObject jsonRootObject = new JSONObject(ln);
					doaramaActivityID = jsonRootObject.getString("activityID");
					doaramaVisualizationID = jsonRootObject.getString("visualizationID");

					if (!doaramaActivityID.equals("") && !doaramaVisualizationID.equals(""))
						bSentToDoarama = true;

				}


			} catch (IOException e) {
				// An IO, time-parse or JSON failure ends the constructor early, and whatever
				// fields were already set remain, such as info without its upload suffixes.
				Log.d("LIST", "error:" + Log.getStackTraceString(e));

			} catch (ParseException e) {
				Log.d("LIST", "error:" + Log.getStackTraceString(e));

			} catch (JSONException e) {
				Log.d("LIST", "error:" + Log.getStackTraceString(e));

			}


		}
		/**
		 * Great-circle distance in meters on a sphere of radius 6371 km. Two points 0.01° of
		 * latitude apart on one meridian give about 1112 m.
		 */
		public double haversine(double lat1, double lon1, double lat2, double lon2) {
			final int R = 6371; // Radius of the earth

			double latDistance = Math.toRadians(lat2 - lat1);
			double lonDistance = Math.toRadians(lon2 - lon1);
			double a =  Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
					+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
					* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

			return R * c * 1000; // convert to meters
		}



		private double distance(double lat1, double lon1, double lat2, double lon2) {
			double theta = lon1 - lon2;
			double dist = Math.sin(deg2rad(lat1))
					* Math.sin(deg2rad(lat2))
					+ Math.cos(deg2rad(lat1))
					* Math.cos(deg2rad(lat2))
					* Math.cos(deg2rad(theta));
			dist = Math.acos(dist);
			dist = rad2deg(dist);
			dist = dist * 60 * 1.1515;
			return (dist);
		}

		private double deg2rad(double deg) {
			return (deg * Math.PI / 180.0);
		}

		private double rad2deg(double rad) {
			return (rad * 180 / Math.PI);
		}


		/**
		 * Base for every derived path getter: the external files folder, a slash, then the
		 * flight's name.
		 */
		public String getFilePathWithoutExtension() {

			return getExternalFilesDir(null) + "/" + this.name;
		}

		public String getDate() {
			return this.date;
		}

		public String getInfo() {
			return this.info;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns "" instead of null for the running track, so callers can pass the result to new
		 * File.
		 */
		public String getIGCFilename() {
			if (this.filename == null)
				return "";
			else
				return this.filename;
		}

		public String getXCOFilename() {
			return getFilePathWithoutExtension() + ".xco";
		}

		public String getXCGFilename() {
			return getFilePathWithoutExtension() + ".xcg";
		}

		public String getLXCFilename() {
			// Dots and slashes in the server setting become underscores: server "a.b/c" gives
			// "<name>_a_b_c.lxc".
			String s = AppSettings.getLeonardoXC_Server().replace(".", "_").replace("/","_");

			return getFilePathWithoutExtension() + "_" + s + ".lxc";
		}


		public String getINFOFilename() {
			return getFilePathWithoutExtension() + ".inf";
		}

		public String getKMLFilename() {
			return getFilePathWithoutExtension() + ".kml";
		}

		public String getGPXFilename() {
			return getFilePathWithoutExtension() + ".gpx";
		}

		public String getDOAFilename() {
			return getFilePathWithoutExtension() + ".doa";
		}

		public String getactivityID() {
			return activityID;
		}

	}

	/**
	 * Renders each Flight as a date, an info line and an activity icon, reusing convertView when
	 * the list passes one.
	 */
	private class ItemAdapter extends ArrayAdapter<Flight> {
		private ArrayList<Flight> objects;

		public ItemAdapter(Context context, int textViewResourceId,
						   ArrayList<Flight> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.flight_row, null);
			}
			// get the Object
			Flight o = objects.get(position);
			if (o != null) {
				// get the TextViews
				TextView date = (TextView) v.findViewById(R.id.date);
				TextView filename = (TextView) v.findViewById(R.id.filename);
				ImageView imageCat = (ImageView) v.findViewById(R.id.activityImage);

				// set the value
				date.setText(o.getDate());
				filename.setText(o.getInfo());
				// The ID is trimmed before matching; icon_cat_2 is set first and remains for any
				// ID without its own branch.
				String activity_ID = o.getactivityID().trim();
				imageCat.setImageResource(R.drawable.icon_cat_2);
				if (activity_ID.equals("1"))
					imageCat.setImageResource(R.drawable.icon_cat_1);
				else if (activity_ID.equals("2"))
					imageCat.setImageResource(R.drawable.icon_cat_2);
				else if (activity_ID.equals("4"))
					imageCat.setImageResource(R.drawable.icon_cat_4);
				else if (activity_ID.equals("8"))
					imageCat.setImageResource(R.drawable.icon_cat_8);
				else if (activity_ID.equals("16"))
					imageCat.setImageResource(R.drawable.icon_cat_16);
				else if (activity_ID.equals("32"))
					imageCat.setImageResource(R.drawable.icon_cat_32);
				else if (activity_ID.equals("64"))
					imageCat.setImageResource(R.drawable.icon_cat_64);
				else if (activity_ID.equals("128"))
					imageCat.setImageResource(R.drawable.icon_cat_128);
				else if (activity_ID.equals("16385"))
					imageCat.setImageResource(R.drawable.icon_cat_16385);
				else if (activity_ID.equals("16386"))
					imageCat.setImageResource(R.drawable.icon_cat_16386);
				else if (activity_ID.equals("16388"))
					imageCat.setImageResource(R.drawable.icon_cat_16388);
				else if (activity_ID.equals("16400"))
					imageCat.setImageResource(R.drawable.icon_cat_16400);
				else if (activity_ID.equals("16401"))
					imageCat.setImageResource(R.drawable.icon_cat_16401);
				else if (activity_ID.equals("16402"))
					imageCat.setImageResource(R.drawable.icon_cat_16402);
				else if (activity_ID.equals("16403"))
					imageCat.setImageResource(R.drawable.icon_cat_16403);
				else if (activity_ID.equals("16501"))
					imageCat.setImageResource(R.drawable.icon_cat_16501);
				else if (activity_ID.equals("16502"))
					imageCat.setImageResource(R.drawable.icon_cat_16502);
				else if (activity_ID.equals("16600"))
					imageCat.setImageResource(R.drawable.icon_cat_16600);
				else if (activity_ID.equals("16601"))
					imageCat.setImageResource(R.drawable.icon_cat_16601);
				else if (activity_ID.equals("17100"))
					imageCat.setImageResource(R.drawable.icon_cat_17100);
				else if (activity_ID.equals("17101"))
					imageCat.setImageResource(R.drawable.icon_cat_17101);

			}

			return v;
		}
	}
	/**
	 * Loads the flights off the UI thread and hands them over in onPostExecute; context is kept
	 * for building the adapter.
	 */
	public class LoadingTask extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		// filled on the worker thread; the list view gets it in onPostExecute
		private final ArrayList<Flight> loaded = new ArrayList<Flight>();

		public LoadingTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			File folder = getExternalFilesDir(null);

			File[] list = folder.listFiles();
			if (list == null)
				return 0;
			// sort the list by name, descending
			Arrays.sort(list, new Comparator<File>() {
				public int compare(final File object1, final File object2) {
					return object2.getName().compareTo(object1.getName());
				}
			});
			int igcCount = 0;
			for (int i=0; i< list.length; i++)
			{
				if (list[i].getName().endsWith(".igc"))
					igcCount++;
			}
			progress.setMax(igcCount);

			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					// Progress counts every file in the folder, not only tracks, on the scale of
					// the track count. Example: the 5th of 10 files with 4 tracks publishes 2.
					publishProgress((int) (((i+1) / (double)list.length) * igcCount));

					if (!list[i].isDirectory() && list[i].getName().endsWith(".igc")) {

						String name = list[i].getName();
						int posx = name.lastIndexOf(".");
						if (posx > 0) {
							name = name.substring(0, posx);
						}

						// Strips one more extension, for splitting only: "x.y.igc" is split from
						// "x" while Flight still receives "x.y".
						int posx2 = name.lastIndexOf(".");
						String[] values = (posx2 > 0 ? name.substring(0, posx2) : name).split("_");
						// Filtering: with no extras, every six-part track is listed, and an empty
						// ActivityID also lists all of them. Otherwise part 4 must equal it. If
						// the extras exist but lack the key, the lookup is null, which matches
						// neither branch, so no track is added.
						if (values.length == 6) {

							final Bundle bundle = getIntent().getExtras();
							if (bundle != null) {
								String activityID = bundle.getString("ActivityID");
								if ("".equals(activityID)) {
									loaded.add(new Flight(name));
								} else {
									if (values[4].equals(activityID))
										loaded.add(new Flight(name));
								}

							} else{
								loaded.add(new Flight(name));
							}
						}

					}
				}
			}

			bLoading = false;
			return 0;
		}
		/**
		 * Runs on the UI thread, where the dialog may be updated.
		 */
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values[0]);
			progress.setProgress(values[0]);
		}
		@Override
		public void onPostExecute(Integer result) {
			// The adapter is rebuilt here on the UI thread, after doInBackground has filled
			// the task's own list on the worker thread.
			flightlist = loaded;
			// A new adapter is built because flightlist now points to a different list object than
			// the old adapter holds.
			lv = (ListView) findViewById(R.id.listView1);
			adapter = new ItemAdapter(this.context, R.layout.flight_row,
					flightlist);
			lv.setAdapter(adapter);
			lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// Closes the dialog shown by refreshList.
			progress.hide();

		}
	}

	public class sendToLeonardoXCThread extends Thread {
		@Override
		public void run() {
			String msg;

			// LeonardoXC uploads accept activity IDs 1, 2, 4, 8 and 16; any other ID only reports
			// a message.
			if (flightlist.get(index).getactivityID().equals("1")
					|| flightlist.get(index).getactivityID().equals("2")
					|| flightlist.get(index).getactivityID().equals("4")
					|| flightlist.get(index).getactivityID().equals("16")
					|| flightlist.get(index).getactivityID().equals("8")
					) {


				runOnUiThread(new Runnable() {
					public void run() {
						progress.setMessage("Sending track  ... wait");
						progress.show();
						progress.setProgress(50);
					}
				});

				ActivitySettings a = AppSettings.GetActivitySettings(flightlist.get(index).getactivityID());
				LeonardoXC LXC = new LeonardoXC(AppSettings.getLeonardoXC_Server(),AppSettings.getLeonardoXCUser(), AppSettings.getLeonardoXCPassword(), flightlist.get(index).getactivityID(), flightlist.get(index).getName(), a.vname,  AppSettings.getLeonardoXC_startType());

				if (LXC.sendToLeonardoXC()) {
					// uploaded
					msg = "successfully sent";
				} else {
					File root = AppSettings.context.getExternalFilesDir(null);
					String sServerName;
					sServerName = AppSettings.getLeonardoXC_Server().replace(".", "_").replace("/","_");
					File sFile = new File(root.getPath(), flightlist.get(index).getName()+ "_"+ sServerName + ".debug");

					try{
						byte[] bytes = new byte[(int) sFile.length()];
						FileInputStream fls = new FileInputStream(sFile);
						fls.read(bytes);
						fls.close();
						String str = new String(bytes);

					}catch (IOException e){
						e.printStackTrace();
					}

					msg = "Error sending\n";

				}
			}else{
				msg="Can not sent this activity";
			}

			// The dialog is hidden and the result shown on the UI thread; showAlertDialog then
			// reloads the list.
			runOnUiThread(new Runnable() {
				public void run() {
					progress.hide();
					showAlertDialog(msg);
				}
			});

		}
	}


}

/*
 * Serves as the launcher screen of a weather radar and satellite viewer. It wires five buttons to
 * dialogs or screens, and each dialog turns the user's pick into an Intent for a radar, satellite,
 * forecast or saved-favourite activity. Radar and satellite choices come from two expandable-list
 * adapters backed by string-array resources, and the click handlers translate group and child
 * positions into target classes plus extras, so case order must track array order. Favourites are
 * loaded from a SQLite table into parallel static arrays right before their dialog opens. Shared
 * preferences hold a random install number, an ad counter advanced on each back press, and the
 * time of the last image-cache purge, which is checked on every resume.
 */
package com.solnetix.metradarcan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.solnetix.metradarcan.forecast.CurrentConditionsActivity;
import com.solnetix.metradarcan.forecast.PredMunicipiosActivity;
import com.solnetix.metradarcan.radares.DopAtlActivity;
import com.solnetix.metradarcan.radares.DopOntActivity;
import com.solnetix.metradarcan.radares.DopPacActivity;
import com.solnetix.metradarcan.radares.DopPraiActivity;
import com.solnetix.metradarcan.radares.DopQueActivity;
import com.solnetix.metradarcan.radares.MRATLANTICActivity;
import com.solnetix.metradarcan.radares.MRComposActivity;
import com.solnetix.metradarcan.radares.MRONTARIOActivity;
import com.solnetix.metradarcan.radares.MRPACActivity;
import com.solnetix.metradarcan.radares.MRPRAIRIESActivity;
import com.solnetix.metradarcan.radares.MRQUEBECActivity;
import com.solnetix.metradarcan.sat.GEastActivity;
import com.solnetix.metradarcan.util.ImageCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Static fields outlive any single instance, so values set by one onCreate stay visible to a
 * recreated activity in the same process. Instance fields such as rater and editor are rebuilt
 * each time.
 */
public class CANADActivity extends TrackedActivity {
	/**
	 * Ad counter loaded from preferences in onCreate and read by onBackPressed to pick the
	 * interstitial call. Only the persisted copy is ever incremented, so this field holds whatever
	 * was read at the last onCreate, or 0 after a reset.
	 */
	static int contadorAppBrain;
	/**
	 * Decimal string of the persisted install number. It is used as the label of the wall-button
	 * tracking event.
	 */
	static String id;
	/**
	 * Kept across configuration changes through onRetainNonConfigurationInstance, so onCreate can
	 * reuse it instead of building and running a new one.
	 */
	private Rater rater;
	protected String LOG_TAG = getClass().getName();
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog. The buttons in onCreate request
	 * RADAR_EXPANDABLE, SAT_EXPANDABLE, FAVORITOS and FORECAST.
	 */
	private static final int DIALOG_RADAR_LIST = 1;
	private static final int DIALOG_RADAR_EXPANDABLE = 2;
	private static final int DIALOG_SAT_LIST = 3;
	private static final int DIALOG_SAT_EXPANDABLE = 4;
	private static final int DIALOG_FAVORITOS = 5;
	private static final int DIALOG_FORECAST = 6;

	/**
	 * Filled from the package info in onCreate. If the package lookup throws, both keep their
	 * initial values.
	 */
	private static int versionCode = 0;
	private static String versionName = "";
	static private int reset = 1;
	/**
	 * Subdirectory name handed to ImageCache when the shared cache is first created.
	 */
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Static, so one cache is built per process and survives activity recreation. LimpiarCache
	 * clears it at most once per LIMITE_LIMPIAR_CACHE hours.
	 */
	private static ImageCache mImageCache;

	/**
	 * The private "perfil" preferences, assigned in onCreate. Every helper below that reads or
	 * writes preferences relies on onCreate having run first.
	 */
	static SharedPreferences settings;
	/**
	 * Hours between image-cache purges. comparaFechasImageCache turns this into 12 * 60 * 60 *
	 * 1000 = 43,200,000 ms.
	 */
	private static final int LIMITE_LIMPIAR_CACHE = 12;

	/**
	 * Parallel arrays holding one favourite per index: entry i of each array that leerFavoritos
	 * fills comes from row i of its query. favpagina also supplies the dialog labels, so a clicked
	 * position indexes every other array directly. They stay empty until the favourites button is
	 * first pressed.
	 */
	public static String[] favpagina = {};
	public static String[] favactivity = {};
	public static String[] favdoppler = {};
	public static String[] favtyperadar = {};
	public static String[] favlugar = {};
	public static String[] favtitle_activity = {};
	public static String[] favuri_absolute = {};
	public static String[] favuri_images = {};
	public static String[] favextras_region = {};
	public static String[] favextras_prediccion = {};

	/**
	 * Install number in 0 to 9999. It is drawn and persisted under "np" only when that key is
	 * missing from preferences.
	 */
	static int np;

	/**
	 * Hands the Rater to the recreated activity after a configuration change such as rotation.
	 * onCreate fetches it back with getLastNonConfigurationInstance and skips running it again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return rater;
	}

	/**
	 * Adapter for the radar dialog, with one group per entry of select_dialog_regiones and that
	 * group's child labels at the same index. The onChildClick handler in onCreateDialog maps
	 * (group, child) positions to activities, so adding or reordering entries in these resources
	 * requires the matching switch cases to change too.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// children[i] contains the children (String[]) for groups[i].
		
		private String[] groups = getResources().getStringArray(R.array.select_dialog_regiones);
		/**
		 * Row order must match the case order of the radar click handler: row 0 is the composite
		 * list, and rows 1 to 5 are the regions whose group cases open DopPac, DopPrai, DopOnt,
		 * DopQue and DopAtl respectively.
		 */
		private String[][] children = {
		        getResources().getStringArray(R.array.composite),
		        //Pacific
		        getResources().getStringArray(R.array.select_dialog_regPacific),
		        //Prairies
		        getResources().getStringArray(R.array.select_dialog_regPrairies),
		        //Ontario
		        getResources().getStringArray(R.array.select_dialog_regOntario),
		        //Quebec
		        getResources().getStringArray(R.array.select_dialog_regQuebec),
		        //Atlantic
		        getResources().getStringArray(R.array.select_dialog_regAtlantic),
		};

		/**
		 * Both indices come from the ExpandableListView, which keeps them below groups.length and
		 * below the row length reported by getChildrenCount.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		/**
		 * Child ids are just positions within the group. The arrays are fixed once the adapter is
		 * built, so an id never changes during the adapter's life.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		/**
		 * Builds a fresh TextView on every call, filling the width at 64 pixels tall with 36
		 * pixels of left padding. Neither getChildView nor getGroupView passes convertView in, so
		 * no row view is ever recycled.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(CANADActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			// The label is the raw string from the child resource array, and it is the same text
			// whose position the click handler switches on.
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			// Group labels get four leading spaces on top of the shared padding, so they sit
			// further right than child labels built by the same method.
			textView.setText("    " + getGroup(groupPosition).toString());
			return textView;
		}

		/**
		 * Every child is clickable, so onChildClick fires for all of them, including positions the
		 * handler has no case for; those simply start nothing.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Reporting stable ids holds because ids are positions in arrays that never change after
		 * construction.
		 */
		public boolean hasStableIds() {
			return true;
		}

	}
	
	/**
	 * Satellite counterpart of MyExpandableListAdapter, with identical view building. Its groups
	 * come from select_dialog_sat_regiones, and its clicks are handled by the satellite branch of
	 * onCreateDialog.
	 */
	public class MyExpandableListAdapterSat extends BaseExpandableListAdapter {
		// children[i] contains the children (String[]) for groups[i].
		
		private String[] groups = getResources().getStringArray(R.array.select_dialog_sat_regiones);
		/**
		 * Rows 1 and 2 load the same resource array, so the Canada and USA groups always show
		 * identical labels. Their click cases must both follow that one array's order.
		 */
		private String[][] children = {
		        //North America
		        getResources().getStringArray(R.array.select_dialog_sat_tipSatNorthAmerica),
		        //Canada
		        getResources().getStringArray(R.array.select_dialog_sat_tipSat),
		        //USA
		        getResources().getStringArray(R.array.select_dialog_sat_tipSat)
		};

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(CANADActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText("    " + getGroup(groupPosition).toString());
			return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

	}

	
	/**
	 * Sets up the window, preferences, rater, image cache, persisted counters and button
	 * listeners. settings and editor are assigned before everything that follows, because the
	 * Rater, the np block and the counter block all use them.
	 */
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.main); //We have assigned the layout to our start window/screen
		// Initialised before any button or back press can run, since onBackPressed later calls
		// AppBrain.getAds() on this activity.
		AppBrain.init(this);
		// Para guardar las preferencias de usuario.
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// A single editor is kept in a field and reused by guardarHora and onBackPressed. Each of
		// those commits its own change.
		editor = settings.edit();
		// Obtener la version.
		try{
			// Two separate getPackageInfo calls read the code and the name. If the package is not
			// found, both static fields keep their previous values and only the stack trace is
			// printed.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; //obtiene la versionCode del manifest
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; //obtiene la versionName del manifest
			}
		catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			}
		// Recuperar el Rater tras un cambio de configuración
        final Object restored = getLastNonConfigurationInstance();
        // A non-null retained object means the activity is being recreated, so the existing Rater
        // is reused and run() is skipped. On a fresh start the Rater is constructed with the
        // shared settings and run.
        if (restored != null) {
        	rater = (Rater) restored;
        } else {
        	if (rater == null) {
        		rater = new Rater(this, settings, "Meteo Radares CANADA", "com.solnetix.metradarcan");}
        	rater.run();
        }		
		
		//Para guardar en cache las imágenes
		if (mImageCache == null) {
			// Created only when the static field is still null, so later instances in the same
			// process share the first cache.
			mImageCache = new ImageCache(CANADActivity.this, IMAGE_CACHE_DIR);}
		
		//Genero un numero entero aleatorio.
		if (!settings.contains("np")){
			Random generator = new Random();
			np = generator.nextInt(10000);
			editor.putInt("np", np);
			editor.commit();
		}
		id = String.valueOf(settings.getInt("np",0));
		
		// On first launch the counter is stored as 0 and the field keeps its current value.
		// Otherwise the field is loaded from preferences; for example, a stored 7 makes
		// contadorAppBrain 7 for the next back press.
		if (!settings.contains("contadorAppBrain")){
			editor.putInt("contadorAppBrain", 0);
			editor.commit();
		}else{
			contadorAppBrain = settings.getInt("contadorAppBrain", 0);
		}

		
		Button btnRadar = (Button)findViewById(R.id.btnRadars);
		btnRadar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Requests the expandable radar dialog, which onCreateDialog builds from
				// MyExpandableListAdapter.
				showDialog(DIALOG_RADAR_EXPANDABLE);
			}
		});
		
		Button btnSat = (Button)findViewById(R.id.btnSats);
		btnSat.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Requests the expandable satellite dialog, which onCreateDialog builds from
				// MyExpandableListAdapterSat.
				showDialog(DIALOG_SAT_EXPANDABLE);
			}
		});
		
		ImageButton ibtnFavoritos = (ImageButton)findViewById(R.id.btnFavoritos);
		ibtnFavoritos.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Favourites are re-read from the database on every press, just before the dialog
				// is requested. This way the dialog labels and parallel arrays reflect rows saved
				// since the last press.
				leerFavoritos();
				showDialog(DIALOG_FAVORITOS);
			}
		});
		
        Button muro = (Button) findViewById(R.id.btnmuro);     
        muro.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Sends a tracking event labelled with the install number before opening the wall
				// screen.
				EasyTracker.getTracker().trackEvent("Muro", "Muro", id, 1);
				startActivity(new Intent(getApplicationContext(), MuroActivity.class));
			}
		});		
		
		Button btnForecast = (Button)findViewById(R.id.btnForecast);
		btnForecast.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDialog(DIALOG_FORECAST);
			}
		});
	}
	

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		// Runs the cache-age check on each return to the foreground. It comes after onCreate has
		// assigned settings, editor and mImageCache, which LimpiarCache uses.
		LimpiarCache();
		super.onResume();
	}

	/**
	 * Builds the dialog for an id passed to showDialog. The flat radar list and the forecast list
	 * are returned as built. The expandable radar, expandable satellite and favourites branches
	 * create and show their dialog inside the switch.
	 */
	protected Dialog onCreateDialog(int id){
		switch(id){
			// Flat radar menu: position 0 opens the composite mosaic, and positions 1 to 5 open
			// the regional mosaics in the order of select_dialog_regiones.
			case DIALOG_RADAR_LIST:
			    return new AlertDialog.Builder(CANADActivity.this)
		        .setTitle(R.string.s_dialog_regiones)
		        .setItems(R.array.select_dialog_regiones, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
		            	switch (which){
		            	case 0: startActivity(new Intent(getApplicationContext(),MRComposActivity.class));
		            		break;
		            	case 1: startActivity(new Intent(getApplicationContext(),MRPACActivity.class));
	            			break;
		            	case 2: startActivity(new Intent(getApplicationContext(),MRPRAIRIESActivity.class));
            				break;
		            	case 3: startActivity(new Intent(getApplicationContext(),MRONTARIOActivity.class));
            				break;
		            	case 4: startActivity(new Intent(getApplicationContext(),MRQUEBECActivity.class));
            				break;
		            	case 5: startActivity(new Intent(getApplicationContext(),MRATLANTICActivity.class));
            				break;
		            	}
		            }
		        })
		        .create();
			case DIALOG_RADAR_EXPANDABLE:
				// Expandable radar dialog. The list view is placed inside an AlertDialog, with the
				// adapter supplying regions as groups and stations as children.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.s_dialog_regiones);
				ExpandableListView myList = new ExpandableListView(this);            
	            MyExpandableListAdapter myAdapter = new MyExpandableListAdapter();
	            myList.setAdapter(myAdapter);
	            myList.setOnChildClickListener(
	            new ExpandableListView.OnChildClickListener()
	            {
	                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	                                            int childPosition, long id) {
	                    // Group 0 opens the composite mosaic for any child. In groups 1 to 5,
	                    // child 0 opens the regional mosaic, and each other child opens that
	                    // region's Doppler activity with three extras: the station code as
	                    // "doppler", "PRECIP" as "typeradar", and the localized station title as
	                    // "lugar". Example: group 2, child 3 starts DopPraiActivity with doppler
	                    // XSM.
	                    Intent intent;
	                    switch (groupPosition) {
		                case 0: startActivity(new Intent(getApplicationContext(),MRComposActivity.class));
	            			break;
		                case 1:
		                	// The Doppler intent is built up front for the whole region but only
		                	// started by the station cases. Child 0 and unmatched positions leave
		                	// it unused.
		                	intent = new Intent(getApplicationContext(),DopPacActivity.class);
		                	switch (childPosition){
		                	case 0: startActivity(new Intent(getApplicationContext(),MRPACActivity.class));
		                		break;
		                	case 1:	
		                		intent.putExtra("doppler", "XSI");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloVictoria));
								startActivity(intent);
		                		break;
		                	case 2:
								intent.putExtra("doppler", "WUJ");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloAldergrove));
								startActivity(intent);
	            				break;
		                	case 3:
								intent.putExtra("doppler", "XSS");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSilver_Star_Mountain));
								startActivity(intent);
		                		break;
		                	case 4:
								intent.putExtra("doppler", "XPG");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloPrince_George));
								startActivity(intent);
		                		break;
		                	case 5:
								intent.putExtra("doppler", "WWW");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSpirit_River));
								startActivity(intent);
		                		break;
		                	case 6:
								intent.putExtra("doppler", "WHK");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloCarvel));
								startActivity(intent);
		                		break;
		                	case 7:
								intent.putExtra("doppler", "XSM");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloStrathmore));
								startActivity(intent);
	            				break;
		                	case 8:
								intent.putExtra("doppler", "XBU");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSchuler));
								startActivity(intent);
	            				break;
		                	case 9:
								intent.putExtra("doppler", "WHN");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloJimmy_Lake));
								startActivity(intent);
		                		break;
		                	case 10:
								intent.putExtra("doppler", "XRA");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloRadisson));
								startActivity(intent);
	            				break;
		                	case 11:
								intent.putExtra("doppler", "XBE");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloBethune));
								startActivity(intent);
		                		break;
		                	}
	            			break;
		                // Several station codes here also appear under Pacific, Ontario or Quebec.
		                // The same code goes to a different Doppler activity class depending on
		                // which group was opened.
		                case 2:
		                	intent = new Intent(getApplicationContext(),DopPraiActivity.class);
		                	switch (childPosition){
		                	case 0: startActivity(new Intent(getApplicationContext(),MRPRAIRIESActivity.class));
		                		break;
		                	case 1:
								intent.putExtra("doppler", "WWW");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSpirit_River));
								startActivity(intent);
		                		break;
		                	case 2:
								intent.putExtra("doppler", "WHK");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloCarvel));
								startActivity(intent);
	            				break;
		                	case 3:
								intent.putExtra("doppler", "XSM");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloStrathmore));
								startActivity(intent);
		                		break;
		                	case 4:
								intent.putExtra("doppler", "XBU");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSchuler));
								startActivity(intent);
		                		break;
		                	case 5:
								intent.putExtra("doppler", "WHN");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloJimmy_Lake));
								startActivity(intent);
	            				break;
		                	case 6:
								intent.putExtra("doppler", "XRA");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloRadisson));
								startActivity(intent);
	            				break;
		                	case 7:
								intent.putExtra("doppler", "XBE");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloBethune));
								startActivity(intent);
		                		break;
		                	case 8:
								intent.putExtra("doppler", "XFW");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloFoxwarren));
								startActivity(intent);
	            				break;
		                	case 9:
								intent.putExtra("doppler", "XWL");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloWoodlands));
								startActivity(intent);
	            				break;
	                	}
	                	break;
		                case 3:
		                	intent = new Intent(getApplicationContext(),DopOntActivity.class);
		                	switch (childPosition){
		                	case 0: startActivity(new Intent(getApplicationContext(),MRONTARIOActivity.class));
		                		break;
		                	case 1:
								intent.putExtra("doppler", "XDR");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloDryden));
								startActivity(intent);
	            				break;
		                	case 2:
								intent.putExtra("doppler", "XNI");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloSuperior_West));
								startActivity(intent);
	                		break;
		                	case 3:
								intent.putExtra("doppler", "WGJ");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloMontreal_River));
								startActivity(intent);
	            				break;
		                	case 4:
								intent.putExtra("doppler", "XTI");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloNortheast_Ontario));
								startActivity(intent);
	                		break;
		                	case 5:
								intent.putExtra("doppler", "WBI");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloBritt));
								startActivity(intent);
	            				break;
		                	case 6:
								intent.putExtra("doppler", "XLA");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloLandrienne));
								startActivity(intent);
	                		break;
		                	case 7:
								intent.putExtra("doppler", "WSO");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloExeter));
								startActivity(intent);
	            				break;
		                	case 8:
								intent.putExtra("doppler", "WKR");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloKing_City));
								startActivity(intent);
	                		break;
		                	case 9:
								intent.putExtra("doppler", "XFT");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloFranktown));
								startActivity(intent);
	            				break;
		                	case 10:
								intent.putExtra("doppler", "WMN");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloMcGill));
								startActivity(intent);
	                		break;
		                	}
						
	            			break;
		                case 4:
		                	intent = new Intent(getApplicationContext(),DopQueActivity.class);
		                	switch (childPosition){
		                	case 0: startActivity(new Intent(getApplicationContext(),MRQUEBECActivity.class));
		                		break;
		                	case 1:
								intent.putExtra("doppler", "WBI");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloBritt));
								startActivity(intent);
	            				break;
		                	case 2:
								intent.putExtra("doppler", "WKR");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloKing_City));
								startActivity(intent);
	                		break;
		                	case 3:
		                		intent.putExtra("doppler", "XLA");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloLandrienne));
								startActivity(intent);
	                		break;
		                	case 4:
		                		intent.putExtra("doppler", "XFT");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloFranktown));
								startActivity(intent);
	                		break;
		                	case 5:
								intent.putExtra("doppler", "WMN");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloMcGill));
								startActivity(intent);
	                		break;
		                	case 6:
								intent.putExtra("doppler", "WVY");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloVilleroy));
								startActivity(intent);
	                		break;
		                	case 7:
								intent.putExtra("doppler", "WMB");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloLac_Castor));
								startActivity(intent);
	                		break;
		                	case 8:
								intent.putExtra("doppler", "XAM");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloVal_dIrene));
								startActivity(intent);
	                		break;
		                	case 9:
								intent.putExtra("doppler", "XNC");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloChipman));
								startActivity(intent);
	                		break;
		                	case 10:
								intent.putExtra("doppler", "XGO");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloHalifax));
								startActivity(intent);
	                		break;
		                		
		                	}
	            			break;
		                case 5:
		                	intent = new Intent(getApplicationContext(),DopAtlActivity.class);
		                	switch (childPosition){
		                	case 0: startActivity(new Intent(getApplicationContext(),MRATLANTICActivity.class));
		                		break;
		                	case 1: 
								intent.putExtra("doppler", "XAM");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloVal_dIrene));
								startActivity(intent);
	            				break;
		                	case 2:
								intent.putExtra("doppler", "XNC");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloChipman));
								startActivity(intent);
	            				break;
		                	case 3: 
								intent.putExtra("doppler", "XGO");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloHalifax));
								startActivity(intent);
	                		break;
		                	case 4:
								intent.putExtra("doppler", "XMB");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloMarion_Bridge));
								startActivity(intent);
	                		break;
		                	case 5:
								intent.putExtra("doppler", "XME");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloMarble_Mountain));
								startActivity(intent);
	                		break;
		                	case 6: 
								intent.putExtra("doppler", "WTP");
								intent.putExtra("typeradar", "PRECIP");
								intent.putExtra("lugar", getString(R.string.s_tituloHolyrood));
								startActivity(intent);
	                		
		                		
		                	}
	            			break;
	                    }
	                    // Returning false reports the click as unhandled. The handler never
	                    // dismisses the dialog, so it remains after the activity starts.
	                    return false;
	                }
	            });
	            // Create the dialog and show
	            builder.setView(myList);
	            // The dialog is created from the builder and shown right here, instead of being
	            // returned to the caller.
	            final AlertDialog dialog = builder.create();
	            dialog.show();
	            break;
				
			case DIALOG_SAT_EXPANDABLE:
				// Expandable satellite dialog. Every choice starts GEastActivity with a localized
				// "title_activity", a page address as "uri_absolute" and the int resource id
				// s_uri_images as "uri_images". Only the title and the image name inside the
				// address differ between cases.
				AlertDialog.Builder buildersat = new AlertDialog.Builder(this);
				buildersat.setTitle(R.string.s_dialog_sat_regiones);
				ExpandableListView myListsat = new ExpandableListView(this);            
				MyExpandableListAdapterSat myAdaptersat = new MyExpandableListAdapterSat();
				myListsat.setAdapter(myAdaptersat);
				myListsat.setOnChildClickListener(
	            new ExpandableListView.OnChildClickListener()
	            {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                            int childPosition, long id) {
						Intent intent;
						// Created once before the switch, so positions without a case leave it
						// unstarted.
						intent = new Intent(getApplicationContext(),GEastActivity.class);
						switch (groupPosition) {
	                    // Group 0 has ten handled children (0 to 9), while groups 1 and 2 have six
	                    // each (0 to 5), all in the order of their resource arrays.
	                    case 0:
	                    	switch (childPosition){
	                    	case 0:
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthAll_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_nam_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 1: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthAll_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_nam_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 2:
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthAll_IR_TOP));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_nam_1070x_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 3:
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthAll_VIS_TOP));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_nam_visiblex_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 4: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthEast_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_enam_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 5: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthEast_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_enam_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 6: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthEast_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_enam_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 7: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthWest_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 8: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthWest_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	case 9: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satNorthWest_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		break;
	                    	}
	                    	break;
	                    case 1:
	                    	switch (childPosition){
	                    	
	                    	case 0:
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanEast_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://text.www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_ecan_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	                    		
	                    		break;
	                    	case 1: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanEast_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_ecan_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 2: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanEast_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_ecan_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
	            				break;
	                    	case 3: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanWest_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wcan_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 4: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanWest_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wcan_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 5: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satCanWest_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wcan_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	}
	                    	break;
	                    case 2:
	                    	switch (childPosition){
	                    	case 0: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaEast_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_eusa_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 1: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaEast_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_eusa_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 2: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaEast_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_eusa_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	// These USA west cases use the same image names as North America cases
	                    	// 7 to 9, so both menu entries open the same imagery under different
	                    	// titles.
	                    	case 3: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaWest_IR));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_1070_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 4: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaWest_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_visible_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	case 5: 
	                    		intent.putExtra("title_activity", getString(R.string.s_titulo_satUsaWest_IR_VIS));
	            				intent.putExtra("uri_absolute", 
	            				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?" +
	            						"imagetype=satellite&imagename=goes_wnam_vvi_m_..................jpg&nbimages=1&" +
	            						"clf=1");
	            				intent.putExtra("uri_images", R.string.s_uri_images);
	            				startActivity(intent);
                        		break;
	                    	}
	                    	break;
	                    
	                    }
						return false;
					}
				});
				buildersat.setView(myListsat);
                final AlertDialog dialogsat = buildersat.create();
                dialogsat.show();
                break;
			case DIALOG_FAVORITOS:

				// Lists favpagina as refreshed by leerFavoritos in the button listener. A clicked
				// position is the row index into all the parallel arrays.
				AlertDialog.Builder dialogfavoritos = new AlertDialog.Builder(CANADActivity.this);
				dialogfavoritos.setTitle(getString(R.string.s_dialog_favoritos));
				
				// The favourite's class name is resolved by reflection, with each extra added only
				// when its stored value is non-null. If the class is missing, intent stays null
				// and nothing is started.
				dialogfavoritos.setItems(favpagina, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						try {
							// Class.forName needs the fully qualified class name stored in the
							// activity column. A name that cannot be resolved is caught below.
							intent = new Intent(getApplicationContext(), Class.forName(favactivity[which]));
							if (favdoppler[which] != null) intent.putExtra("doppler", favdoppler[which]);
							if (favtyperadar[which] != null) intent.putExtra("typeradar", favtyperadar[which]);
							if (favlugar[which] != null) intent.putExtra("lugar", favlugar[which]);
							//sat y muni					  
							if (favtitle_activity[which] != null) intent.putExtra("title_activity", favtitle_activity[which]);
							if (favuri_absolute[which] != null) intent.putExtra("uri_absolute", favuri_absolute[which]);
							if (favuri_images[which] != null) intent.putExtra("uri_images", favuri_images[which]);
							//muni
							if (favpagina[which] != null) intent.putExtra("pagina", favpagina[which]);
							if (favextras_region[which] != null) intent.putExtra("region", favextras_region[which]);
							
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}

						if (intent != null) startActivity(intent);
					}

				}).create();

				// Shown directly from the builder. An empty favourites table gives a dialog with
				// its title and no items.
				dialogfavoritos.show();
				break;
			case DIALOG_FORECAST:
				// Forecast menu: position 0 opens current conditions, and position 1 opens the
				// municipal forecast screen.
				return new AlertDialog.Builder(CANADActivity.this)
		        .setTitle(R.string.s_dialog_forecast)
		        .setItems(R.array.select_dialog_forecast, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
		            	switch (which){
		            	case 0: startActivity(new Intent(getApplicationContext(), CurrentConditionsActivity.class));
		            		break;
		            	case 1:	
		            		Intent intent = new Intent (getApplicationContext(), PredMunicipiosActivity.class);
		            		// Favourites can open this screen with stored region and page values.
		            		// Here both extras are set to empty strings.
		            		intent.putExtra("region", "");
		            		intent.putExtra("pagina", "");
		            		startActivity(intent);
		            		break;
	            		}
		            }
		        })
		        .create();
		
		}
		return null;

	}
    
    /**
     * Purges the image cache at most once per LIMITE_LIMPIAR_CACHE hours. With no stored stamp it
     * only records the current time, so the first resume after install never clears. Later resumes
     * clear and re-stamp once the stored stamp is more than 12 hours old; otherwise the stamp is
     * left alone, so the interval counts from the last purge.
     */
    private void LimpiarCache() {
    	// Limpiar cache de imágenes
		// Obtengo la fecha de la última limpieza.
		if (settings.contains("olddate")) {
			String olddate = settings.getString("olddate", null);
			if (comparaFechasImageCache(olddate)) {
				mImageCache.clearCaches();
				guardarHora();
			}			
		} else
			guardarHora();
    }
	
    /**
     * Stores the current local time under "olddate" as twelve digits: day, month, four-digit year,
     * hour and minute. Seconds are dropped, so the stored stamp can be up to a minute earlier than
     * the real clear time.
     */
    private void guardarHora() {
		
		Calendar calcurrent = Calendar.getInstance();
		Date current = calcurrent.getTime();
		// This pattern must stay identical to the one in comparaFechasImageCache, or stored stamps
		// will no longer parse there.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		String currentdate = sdf.format(current.getTime());
		// Grabar olddate
		editor.putString("olddate", currentdate);
		editor.commit();
		
	}
    
    /**
     * Returns true when more than LIMITE_LIMPIAR_CACHE hours separate now from the stored stamp.
     * Example: a stamp of 08:00 and a resume at 20:00:30 on the same day give a diff of 43,230,000
     * ms, above 43,200,000, so the cache is cleared. At 19:59 the diff is 43,140,000 and the
     * method returns false.
     */
    private boolean comparaFechasImageCache(String olddate) {
		// The product is computed in int, and 43,200,000 fits well inside its range before being
		// widened to long.
		long limite = LIMITE_LIMPIAR_CACHE * 60 * 60 * 1000; // 12 horas
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		Calendar current = Calendar.getInstance();
		Calendar old = Calendar.getInstance();

		// If the stamp cannot be parsed, old keeps the time taken just above, the diff is about
		// zero and the method returns false. In that case the cache is not cleared and the stamp
		// is not rewritten.
		try {
			old.setTime(sdf.parse(olddate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A stamp later than the current clock gives a negative diff, so nothing is cleared until
		// the clock passes that stamp plus 12 hours.
		long diff = current.getTimeInMillis() - old.getTimeInMillis();
		
		if (diff > limite) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * Deletes every row of Favoritos. It opens the helper with the same database name
     * "DBFavoritos" and version 2 as leerFavoritos, and these two must stay in step.
     */
    private void borrarFavoritos(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos", null, 2); 
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		// The delete and close run only when a database object was returned.
		if (db != null)
		{
			db.delete("Favoritos", null, null);
			db.close();
		}
	}
	
	/**
	 * Replaces all favourite arrays with new ones sized to the row count, then copies row i into
	 * index i. Example: three rows give arrays of length 3 filled at indices 0, 1 and 2. With zero
	 * rows the arrays are empty and moveToFirst returns false, so the loop never runs.
	 */
	private void leerFavoritos(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		// The column order here fixes the cursor indices 0 to 8 used below. Reordering the SELECT
		// list means updating every getString index to match.
		Cursor c = db.rawQuery("SELECT pagina,activity,doppler, typeradar, lugar, title_activity, uri_absolute, uri_images, extras_region FROM Favoritos", null);
		int i = 0;
		favpagina = new String[c.getCount()];
		favactivity = new String[c.getCount()];
		favdoppler = new String[c.getCount()];
		favtyperadar = new String[c.getCount()];
		favlugar = new String[c.getCount()];
		favtitle_activity = new String[c.getCount()];
		favuri_absolute = new String[c.getCount()];
		favuri_images = new String[c.getCount()];
		favextras_region = new String[c.getCount()];
		if (c.moveToFirst()) {
		    do {
		    	// pagina and activity are read without a null check, so each stored row is
		    	// expected to hold both.
		    	favpagina[i] = c.getString(0).toString();
		    	favactivity[i] = c.getString(1).toString();	
		    	// Columns 2 to 8 are copied only when non-null. Missing values stay null in the
		    	// fresh arrays, and the favourites click handler then skips the matching extra.
		    	if (c.getString(2) != null) favdoppler[i] = c.getString(2);
		    	if (c.getString(3) != null) favtyperadar[i] = c.getString(3);
		    	if (c.getString(4) != null) favlugar[i] = c.getString(4);
		    	
		    	if (c.getString(5) != null) favtitle_activity[i] = c.getString(5);
		    	if (c.getString(6) != null) favuri_absolute[i] = c.getString(6);
		    	if (c.getString(7) != null) favuri_images[i] = c.getString(7);
		    	if (c.getString(8) != null) favextras_region[i] = c.getString(8);
		    	
		    	i+=1; 
		    } while (c.moveToNext());
		}
		// Cursor and database are both closed here; the arrays keep only the copied strings.
		c.close();
		db.close();
	}
	
	/**
	 * Assigned from settings in onCreate and shared by guardarHora and onBackPressed.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Chooses an interstitial call from the counter read at onCreate, persists the counter plus
	 * one, then finishes the activity without calling super. Values above 10 are reset to 0 first.
	 * Counters 0 to 4 call showInterstitial, and 5 to 10 call maybeShowInterstitial. Example:
	 * stored 11 resets to 0, shows the ad and stores 1; stored 6 calls maybeShowInterstitial and
	 * stores 7.
	 */
	@Override
	public void onBackPressed() {
		if (contadorAppBrain > 10)	contadorAppBrain = 0;
		if (contadorAppBrain < 5){
			AppBrain.getAds().showInterstitial(CANADActivity.this);
		}else{
			AppBrain.getAds().maybeShowInterstitial(CANADActivity.this);
		}
		// Only the stored value advances; the field is not incremented here. The new count is
		// picked up the next time onCreate reads preferences.
		editor.putInt("contadorAppBrain", contadorAppBrain+1);
		editor.commit();
		finish();
	}    

}

/*
 * Shows Canadian weather for a city the user picks from two spinners: first a province, then one
 * of its cities. Choosing a province runs LoadMunicipios, which lists that province's cities from
 * a local SQLite table. If the table has none, it scrapes the province page with Jsoup, stores
 * each city name and URL, and shows the province image. Choosing a city looks up its stored URL
 * and runs LoadInfMunicipio, which scrapes current conditions, sunrise and sunset, and the period
 * forecast, then fills CurConditionView and the forecast ListView. Static fields carry the chosen
 * province, city, URLs and favorite values between the listeners, the tasks and the favorite
 * button, whose rows live in a separate Favoritos table keyed by city name.
 */
package com.solnetix.metradarcan.forecast;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.solnetix.metradarcan.FavoritosSQLiteHelper;
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.util.AlertDialogs;
import com.solnetix.metradarcan.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PredMunicipiosActivity extends TrackedActivity
				 implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	
	
	private String LOG_TAG = getClass().getName();
	/**
	 * Prefixes the relative href of each city link scraped from a province page.
	 */
	private static String URL_ABSOLUTE = "http://weather.gc.ca";
	/**
	 * Prefixes the src of the province image, which is relative to the forecast section.
	 */
	private static String URL_FORECAST = "http://weather.gc.ca/forecast/canada/";
	/**
	 * Set when a real province is chosen and read by solicitarMunicipios on the background thread.
	 */
	private static String url_municXprov;
	/**
	 * Resolved from the Municipios table by city name and read by solicitarInfMunicipio; it is
	 * null when no row matches.
	 */
	private static String url_municipio;
	private static String municipio;
	
	/**
	 * Stored integer "np" from the "perfil" preferences, kept as text and defaulting to "0", sent
	 * in the analytics label.
	 */
	static String np;
	
	/**
	 * Version code and name go into the analytics label and stay 0 and "" if the package lookup
	 * fails.
	 */
	static int versionCode = 0;
	static String versionName = "";
	
	/**
	 * pagina, activity and extras_region are the three columns written to a Favoritos row by
	 * addFavoritos.
	 */
	private static String pagina;
	private static String activity;
	private static String extras = "";
	private static String extras_region;
	
	private Context context;
	private ArrayAdapter<CharSequence> adapter;

	/**
	 * The favorite checks and the city spinner reselection compare against municipio_seleccionado,
	 * so it must hold the city name exactly as stored.
	 */
	private static String provincia_seleccionada = "";  
	private static String municipio_seleccionado = "";
	
	
	private CurConditionView viewcurcond; 
	private ListView lv_forecast;
	private ForecastAdapter adapter_forecast;
	private ImageButton btnFavorito;
	static SharedPreferences settings;

	int i;
	private int id;
	Bitmap im = null;

	/**
	 * Passed to Jsoup as the connect and read timeout for both the province page and the city
	 * page.
	 */
	private final static int TIMEOUT = 10000;	/** mili segundos */
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // The window flags are set before setContentView so the layout is created full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.municipios);
          
        /** Crea los spinners */
        viewcurcond = (CurConditionView) findViewById (R.id.viewcurconditions);
        
        Spinner spiner_provincias = (Spinner) this.findViewById(R.id.spinner_provincias);
        Spinner spiner_municipios = (Spinner) this.findViewById(R.id.spinner_municipios);

        // The position of an item in R.array.provincias is used as an index into
        // Provincias.array_provincias in onItemSelected, so the two must stay in the same order.
        adapter = ArrayAdapter.createFromResource(this, R.array.provincias, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spiner_provincias.setAdapter(adapter);
        
        context = this;
        
        settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));
		
		/** Obtiene el intent y en caso de que exista, creamos los parámetros para
		 *  seleccionar por defecto la provincia y el municipio. */
        
        municipio_seleccionado = getIntent().getExtras().getString("pagina");
        provincia_seleccionada = getIntent().getExtras().getString("region");
        
        // Si existen extras, seleccionar por defecto pags. 
        if (municipio_seleccionado != "") {
        	// When the caller passed a city, its URL is resolved now and the province is
        	// preselected so the province branch of onItemSelected loads that province's cities.
        	url_municipio = getUrlMunicipio(municipio_seleccionado);
        	spiner_provincias.setSelection(adapter.getPosition(provincia_seleccionada));
        }

		try {
			// If the package lookup fails, the versionCode and versionName fields keep their
			// initial values.
			versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        /** Pone el listener a escuchar los eventos sobre el spinner */
        spiner_provincias.setOnItemSelectedListener(this);
        // Both spinners share one listener, and onItemSelected tells them apart by view id.
        spiner_municipios.setOnItemSelectedListener(this);   
        
        /** Lo usamos para el boton que gestiona los favoritos */
        pagina = municipio_seleccionado;
        // Stored in every favorite row next to the city name and the region.
        activity = "com.solnetix.metradarcan.forecast.PredMunicipiosActivity";
        extras_region = provincia_seleccionada; 
        
        /** Boton para gestionar los favoritos */
        
        btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
        
        // Both branches show the button; only the star icon differs, depending on whether the city
        // is in Favoritos.
        if (checkFavoritos()) {        	
        	btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
        	btnFavorito.setVisibility(View.VISIBLE);
        } else {
        	btnFavorito.setImageResource(R.drawable.ic_menu_star);
        	btnFavorito.setVisibility(View.VISIBLE);
        }
        // Each click queries Favoritos again rather than caching the state, so the toggle stays
        // correct after the spinner changes the city; the icon is changed only after the database
        // write.
        btnFavorito.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
				
			}
		});
    }
 
	/** Listener para la lista sin uso */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
        // In the province branch, the clicked position indexes the province URL table.
        if (parent.getId() == R.id.spinner_provincias) {
        
        	// The spinner rows use simple_spinner_item, whose view is a TextView, which makes this
        	// cast hold.
        	provincia_seleccionada = ((TextView) view).getText().toString();
        
            // The placeholder entry loads nothing and leaves the current city list and views in
            // place.
            if (!provincia_seleccionada.equals("Choose a province")) {
        	   url_municXprov = Provincias.getURL_MunXProv(Provincias.array_provincias[position]);
        	   extras_region = provincia_seleccionada;
        	   Log.i(LOG_TAG,"Lista Seleccionada: " + url_municXprov);
             
        	   viewcurcond = (CurConditionView) findViewById (R.id.viewcurconditions);
        	   lv_forecast = (ListView) findViewById(R.id.listforecast);
        	
        	   // Conditions and forecast stay hidden until a city is chosen from the newly loaded
        	   // list.
        	   lv_forecast.setVisibility(View.GONE);
        	   viewcurcond.setVisibility(View.GONE);
             
        	   try{
        		   loadMunicipios();
        	   }
        	   catch (Exception e) {
				   Log.e(LOG_TAG, "Fallo al cargar Provincias en Spinner");
			   }
            }    		
        } else if (parent.getId() == R.id.spinner_municipios && position != 0) {
        	
        	// Position 0 is skipped because solicitarMunicipios inserts the "Choose a city" row,
        	// with an empty URL, before the real cities.
        	municipio_seleccionado = ((TextView) view).getText().toString();
            // Sends category "Prediccion_Municipios", an action such as "Toronto(Ontario)", a
            // label of np, versionCode and versionName separated by spaces, and the value 1.
            EasyTracker.getTracker().trackEvent("Prediccion_Municipios",municipio_seleccionado + "(" + provincia_seleccionada + ")",
					 			   			  np + " " + versionCode + " " + versionName, 1);
           
       	   // The lookup uses the name only, so getUrlMunicipio returns the URL of the first
       	   // matching row in any province.
       	   url_municipio = getUrlMunicipio(municipio_seleccionado);
       	   
       	   /** Para el boton que gestiona los favoritos */
       	   
       	   pagina = municipio_seleccionado;
       	   extras_region = provincia_seleccionada;
       	   
       	   // The task runs asynchronously; the star update below depends only on the database, so
       	   // it does not wait for the download.
       	   loadInfMunicipio();
       	   
       	   if (checkFavoritos()) {
       		   btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
       		   btnFavorito.setVisibility(View.VISIBLE);
           } else {
        	   btnFavorito.setImageResource(R.drawable.ic_menu_star);
        	   btnFavorito.setVisibility(View.VISIBLE);
           }
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	    
    /** Cargar los municipios de la provincia seleccionada */
    private void loadMunicipios() {
    	Log.i(LOG_TAG, "Cargando municipios...");
        // Offline, no task starts; an alert is shown and the city spinner keeps its previous
        // contents.
        if (Utils.isOnline(context)) {
        	 try {
            	// An AsyncTask instance can execute only once, so every selection builds a new
            	// one.
            	new LoadMunicipios().execute();
            } catch (Exception e) {
    		Log.i(LOG_TAG, "Fallo al cargar los municipios");
    		e.printStackTrace();
        	}    	
        	
        } else {
        	AlertDialogs.alertDialogs(this, 
        							  this.getString(R.string.s_alerta_informacion),
             						  this.getString(R.string.s_alerta_conexion));
        }
    }
    
    /** Cargar la información del Municipio */
    private void loadInfMunicipio() {
    	// Same online check and alert as loadMunicipios, guarding the city page download.
    	Log.i(LOG_TAG, "Cargando informaci\u00f3n del municipio...");
        if (Utils.isOnline(context)) {
        	 try {
            	new LoadInfMunicipio().execute();
            } catch (Exception e) {
    		Log.i(LOG_TAG, "Fallo al cargar los municipios");
    		e.printStackTrace();
        	}    	
        	
        } else {
        	AlertDialogs.alertDialogs(this, 
        							  this.getString(R.string.s_alerta_informacion),
             						  this.getString(R.string.s_alerta_conexion));
        }
    }
    
    /** Devuelve la url del municipio a partir únicamente del nombre del municipio. 
     * La url es la web de dónde debe capturar la información */
	private String getUrlMunicipio(String municipio) {
		
		// Opens DBMunicipios at version 1, the same name and version used by every other access to
		// the Municipios table.
		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
		SQLiteDatabase mun = mundbhelper.getReadableDatabase();
		
		Cursor c;
		String url_to_return = null;
		
		String[] args = { municipio.toString() };
		
		c = mun.query("Municipios",
					  new String[] { "_id", "municipio", "provincia", "url" },
                      "municipio=?",
                      args,
                      null, null, null);
		
		if (c.moveToFirst())	
		{
			// Column 3 is "url" in the projection order given to the query.
			url_to_return = c.getString(3);
		} 
		
		mun.close();
		
		return url_to_return;
	}
	
	/** Borrar todas las entradas de la DB */
    private void borrarMunicipiosAll() {
		// Deletes every city row of every province, so the next province selection downloads its
		// list again.
		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
		SQLiteDatabase db = mundbhelper.getWritableDatabase();
		
		if (db != null) {
			db.delete("Municipios", null, null);
			db.close();
		}
     }
    
    /** Insertar un favorito */
    private void addFavoritos() {
    	
    	// DBFavoritos at version 2 is shared with checkFavoritos and delFavorito.
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("pagina", pagina);
		cv.put("activity", activity);
		cv.put("extras_region",extras_region);
		
		if (db != null) {
			try {
				// With CONFLICT_IGNORE, a row that breaks a table constraint is skipped instead of
				// inserted.
				db.insertWithOnConflict("Favoritos", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLiteConstraintException e) {
	        }
		}
		
		db.close();
    }
    
    /** Comprobar los favoritos */
    private boolean checkFavoritos() {
    	
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		
		Cursor c;
		boolean contiene = false;
		
		// Keyed on municipio_seleccionado rather than pagina; onCreate and the city branch of
		// onItemSelected set both to the same name.
		String[] args = { municipio_seleccionado };
		
		String consulta = "SELECT pagina, activity, extras_region FROM Favoritos WHERE pagina=?";
		
		c = db.rawQuery(consulta, args);
		
		// Any matching row counts, so duplicate favorites still read as a single true.
		if (c.moveToFirst()) {
			contiene = true;
		}
			
		c.close();
		db.close();
		
		return contiene;
    }
    
    /** Borrar Favorito de la tabla Favoritos */
    private void delFavorito () {
    	
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		
		if (db != null) {
			String[] args = { municipio_seleccionado };
			// Removes every row with this city name, including duplicates.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
		
    }
    
    /** AsyncTask - Información del municipio */
    public class LoadInfMunicipio extends AsyncTask<String, Void, Void> {
    	
    	/**
    	 * These fields are initialised when the task is constructed on the UI thread, which is
    	 * where the dialog and the view lookup need to run.
    	 */
    	ProgressDialog pd = new ProgressDialog(context);
		/**
		 * A new Prediccion and forecast list per task keep values from the previously shown city
		 * out of this report.
		 */
		Prediccion pred = new Prediccion();
		ArrayList<Forecast> list_forecast;
		ImageView ivimagen = ((ImageView)findViewById(R.id.ivimagen));

		@Override
		protected void onPreExecute() {
			try {
				pd.setMessage("Loading report...");
				// Back dismisses the dialog, but the task continues running and still updates the
				// views afterwards.
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				// Only IOException is caught here; Jsoup raises it on connection failure, timeout
				// or an error HTTP status.
				solicitarInfMunicipio();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error de IO al descargar la informaci\u00f3n del municipio - "
							   + municipio_seleccionado + " - " + url_municipio);
				e.printStackTrace();
				pd.dismiss();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void noused) {
			super.onPostExecute(noused);
			// Hides the province image so the conditions view takes its place.
			ivimagen.setVisibility(View.GONE);
			viewcurcond.setVisibility(View.VISIBLE);
			// onPostExecute already runs on the UI thread, so the Runnable posted in actualizarUI
			// executes at once, before the dialog is dismissed.
			actualizarUI();
			pd.dismiss();
		}
		
		/** Actualiza la UI con las condiciones actuales y la previsión */
		private void actualizarUI() {
			runOnUiThread(new Runnable(){
				
				@Override
				public void run() {
					// Labels start empty, so a value missing from the page shows as a blank line
					// rather than a bare caption.
					String tendency = "";
					String visibility = "";
					String dewpoint = "";
					String humidity = "";
					String wind = "";
					String sunrise = "";
					String sunset = "";
					
					viewcurcond.setmCurconditions(getString(R.string.s_titleCurrentConditions));
					
					int icono = Forecast.buscarIcono(pred.getIcon());
					if (icono != 0) {
						viewcurcond.setmIcon(icono);
					} else {
						viewcurcond.setmIcon(0);
					}
					
					viewcurcond.setmConditions(pred.getCondition());
					viewcurcond.setmPressure(pred.getPressure());
					
					if (pred.getTendency() != "") {
						tendency = "Tendency: " + pred.getTendency();
					}
					if (pred.getVisib() != "") {
						visibility = "Visibility: " + pred.getVisib();
					}
					viewcurcond.setmTendency(tendency);
					viewcurcond.setmVisib(visibility);
					
					viewcurcond.setmTemp(pred.getTemperature());
					// -400 indica que no hay temperatura observada
					if (pred.getTemperature() != -400.0) {
						// A reading of 14.9 gets blue text and the cold icon, while 15.0 gets red
						// and the hot icon; the -400 marker sets neither.
						if (pred.getTemperature() < 15.0) {
							viewcurcond.getmTemp().setTextColor(getResources().getColor(R.color.Azul));
							viewcurcond.setmTempIcon(R.drawable.cold);
						} else {
							viewcurcond.getmTemp().setTextColor(getResources().getColor(R.color.Rojo));
							viewcurcond.setmTempIcon(R.drawable.hot);
						}
					}
					
					if (pred.getDewpoint() != "") {
						dewpoint = "Dewpoint: " + pred.getDewpoint();
					}
					if (pred.getHumidity() != "") {
						humidity = "Humidity: " + pred.getHumidity();
					}
					if (pred.getWind() != "") {
						wind = "Wind: " + pred.getWind();
					}
					if (pred.getSunrise() != "") {
						sunrise = "Sunrise: " + pred.getSunrise();
					}
					if (pred.getSunset() != "") {
						sunset = "Sunset: " + pred.getSunset();
					}
					
					viewcurcond.setmDewpoint(dewpoint);
					viewcurcond.setmHumedad(humidity);
					viewcurcond.setmViento(wind);
					viewcurcond.setmSunrise(sunrise);
					viewcurcond.setmSunset(sunset);
				}
			});

			// The list is shown only when list_forecast was created, which happens on the first
			// line of solicitarInfMunicipio.
			lv_forecast = (ListView) findViewById(R.id.listforecast);
			if (list_forecast != null) {
				adapter_forecast = new ForecastAdapter(context, list_forecast);
				lv_forecast.setAdapter(adapter_forecast);
				lv_forecast.setVisibility(View.VISIBLE);
			}
		}
		
		/** Solicita la información y rellena la predicción y la lista de previsiones. */
		private void solicitarInfMunicipio() throws IOException {
			Elements elements_leftCol_dt = null;
			Elements elements_leftCol_dd = null;
			Elements elements_Right_dt = null;
			Elements elements_Right_dd = null;
			
			Elements elements_historic_dt = null;
			Elements elements_historic_dd = null;
	
			// 6 is only the initial capacity; the list grows to however many periods the page
			// holds.
			if (list_forecast == null)	list_forecast = new ArrayList<Forecast>(6);
			// An IOException from the download leaves this method at once and skips all parsing
			// below.
			Document doc = Jsoup.connect(url_municipio).timeout(TIMEOUT).get();
			// The current conditions, forecast and historic data each come from a block found by
			// element id; a missing block gives null.
			Element e_currentcond = doc.getElementById("currentcond");
			Element e_forecast = doc.getElementById("cityf");
			Element e_historic = doc.getElementById("data");
			
			
			// A page without "currentcond" has no icon; the observed conditions below are then
			// skipped by their NullPointerException catch.
			Element element_left = e_currentcond == null ? null : e_currentcond.getElementById("currentcond-left");
			
			//	Icono
			if (element_left != null){
				
				// The icon path is the src of the first child of the left conditions block.
				pred.setIcon(element_left.child(0).attr("src"));
			
			}
			
			
			try {
			// Each dt label is paired with the dd at the same index in the same column, so the two
			// lists are read in step.
			elements_leftCol_dt = e_currentcond.getElementById("citycondition").getElementsByClass("leftCol").get(0).getElementsByTag("dt");
			elements_leftCol_dd = e_currentcond.getElementById("citycondition").getElementsByClass("leftCol").get(0).getElementsByTag("dd");
			
			int count_LeftCol = elements_leftCol_dt.size();
			
			// Condiciones observadas
			for (int i = 0; i < count_LeftCol; i++) {
				// Labels must match exactly, colon included; any other label is ignored.
				if (elements_leftCol_dt.get(i).text().equals("Condition:")) {
					pred.setCondition(elements_leftCol_dd.get(i).text());
				}
				else if (elements_leftCol_dt.get(i).text().equals("Pressure:")){
					pred.setPressure(elements_leftCol_dd.get(i).text());
				}
				else if (elements_leftCol_dt.get(i).text().equals("Tendency:")){
					pred.setTendency(elements_leftCol_dd.get(i).text());
				}
				else if (elements_leftCol_dt.get(i).text().equals("Visibility:")){
					pred.setVisib(elements_leftCol_dd.get(i).text());
				}
				
			}			
			
			// Shares the try with the left column, so an exception there also skips every
			// right-column value.
			elements_Right_dt = e_currentcond.getElementById("citycondition").getElementsByClass("rightCol").get(0).getElementsByTag("dt");
			elements_Right_dd = e_currentcond.getElementById("citycondition").getElementsByClass("rightCol").get(0).getElementsByTag("dd");
			
			int count_RightCol = elements_Right_dt.size();
			
			for (int i = 0; i < count_RightCol; i++) {
				if (elements_Right_dt.get(i).text().equals("Temperature:")) {
					String temperature = elements_Right_dd.get(i).text();
					// Strips the degree sign and the letter C so only the number remains.
					// Example: "-3.2°C" becomes "-3.2".
					temperature = temperature.replace("\u00b0", "").trim();
					temperature = temperature.replace("C", "").trim();
					// A reading that is empty after stripping stores the -400 marker, while text
					// that is not a number throws and ends the right-column loop in the catch
					// below.
					if (!temperature.equals("")) {
						pred.setTemperature(Double.valueOf(temperature));
						}
					else {
						pred.setTemperature(-400);
						}
					}
				else if (elements_Right_dt.get(i).text().equals("Dewpoint:")){
					pred.setDewpoint(elements_Right_dd.get(i).text());
				}
				else if (elements_Right_dt.get(i).text().equals("Humidity:")){
					pred.setHumidity(elements_Right_dd.get(i).text());
				}
				else if (elements_Right_dt.get(i).text().equals("Wind:")){
					pred.setWind(elements_Right_dd.get(i).text());
				}
			}
			
			} catch (NullPointerException npe) {
				Log.d(LOG_TAG, "No hay condiciones observadas");
				npe.printStackTrace();
			} catch (Exception e) {
				Log.d(LOG_TAG, "No hay condiciones observadas");
				e.printStackTrace();
			}
			
			// Sunset and sunrise
			try {
				// A missing "data" block leaves e_historic null; the NullPointerException is
				// caught and sunrise and sunset stay unset.
				Elements elements_historic = e_historic.getElementsByClass("rightCol");
				
				if (elements_historic.size() != 0) {
					elements_historic_dt = elements_historic.get(0).getElementsByTag("dt");
				}
				
				// elements_historic_dt stays null only when the block has no rightCol element.
				if (elements_historic_dt != null) {
					elements_historic_dd = e_historic.getElementsByClass("rightCol").get(0).getElementsByTag("dd");
				
				// The dd list is indexed with the dt count; a shorter dd list throws
				// IndexOutOfBoundsException, which the generic catch takes.
				int count_historic_RightCol = elements_historic_dt.size();
	
				for (int i = 0; i < count_historic_RightCol; i++) {
					if (elements_historic_dt.get(i).text().equals("Sunset:")) {
						pred.setSunset(elements_historic_dd.get(i).text());
					}
					else if (elements_historic_dt.get(i).text().equals("Sunrise:")){
						pred.setSunrise(elements_historic_dd.get(i).text());
					}
				}
			}
			} catch (NullPointerException npe) {
				Log.d(LOG_TAG, "No hay historicos");
				npe.printStackTrace();
			} catch (Exception e) {
				Log.d(LOG_TAG, "No hay historicos");
				e.printStackTrace();
			}
			
			
			// Forecast
			Elements elements_div;
			/**
			 * <div class="fperiod fperiod-even Tuesday today">
			 *	<h4 class="center"><abbr title="Tuesday">Tue</abbr></h4>
			 *	<p class="center fspacer"><span class="fdate">11 Dec</span></p>
			 *	<p class="center"><img title="A mix of sunshine and cloud. Wind northwest 30 km/h." src="/weathericons/03.gif"></p>
			 *	<p class="center fspacer"><span class="high">High: 12°</span><span class="low">Low: -4°</span></p>
			 *	<p class="pop">40% chance of flurries</p>
			 */
			elements_div = e_forecast.getElementsByClass("fperiod");
		
			
			// A period div without one of abbr title, fdate, img with src and title, high, low or
			// pop gets "" for it, which the row hides.
			for (Element e : elements_div) {
				Forecast forecast = new Forecast();
				// The abbr title holds the full day name, such as "Tuesday" in the sample; the
				// text matching below compares titles against it.
				forecast.setDia(e.select("abbr[title]").attr("title"));
				forecast.setFecha_dia(e.getElementsByClass("fdate").text());
				forecast.setImagen_url(e.select("img[src]").attr("src"));
				forecast.setTitulo_imagen(e.select("img[title]").attr("title"));
				forecast.setTemp_max(e.getElementsByClass("high").text());
				forecast.setTemp_min(e.getElementsByClass("low").text());
				forecast.setProb_lluvia(e.getElementsByClass("pop").text());
				
				// Periods are appended in document order, which the index arithmetic below relies
				// on.
				list_forecast.add(forecast);			
			}
			
			// Textos de la predicción (dt = título, dd = texto)
			Elements dt = e_forecast.getElementsByTag("dt");
			Elements dd = e_forecast.getElementsByTag("dd");
			String titulo_pred = "";
			String texto_pred = "";
			
			for (int count = 0; count < dt.size(); count++) {
				// The title is the trimmed text of the dt's first child node only, while the dd
				// contributes all of its text.
				titulo_pred = dt.get(count).childNode(0).toString().trim();
				texto_pred = dd.get(count).text().trim();
				
				// With exactly eight dt entries the first two are matched as "Today" and "Tonight"
				// on entry 0; later titles use count-1 because the tonight entry shifts each day's
				// text one position past its forecast index. Example: count 2 titled "Wed" lands
				// on list_forecast.get(1) when that entry's day is "Wed". A first entry of another
				// title goes to entry 0.
				if (dt.size() == 8) {
					if (titulo_pred.equals("Today")) {
						list_forecast.get(0).setTitulo_pred(titulo_pred);
						list_forecast.get(0).setTexto_pred(texto_pred);
						
					} else if (titulo_pred.equals("Tonight")) {
						list_forecast.get(0).setTitulo_pred_tonight(titulo_pred);
						list_forecast.get(0).setTexto_pred_tonight(texto_pred);
					} else if (count > 0 && titulo_pred.equals(list_forecast.get(count-1).getDia())){
						list_forecast.get(count-1).setTitulo_pred(titulo_pred);
						list_forecast.get(count-1).setTexto_pred(texto_pred);
					} else if (count > 0 && titulo_pred.equals(list_forecast.get(count-1).getDia() + " night")) {
						list_forecast.get(count-1).setTitulo_pred_tonight(titulo_pred);
						list_forecast.get(count-1).setTexto_pred_tonight(texto_pred);
					} else {
						list_forecast.get(count).setTitulo_pred(titulo_pred);
						list_forecast.get(count).setTexto_pred(texto_pred);
					}
				} else if (dt.size() == 7) {
					// With seven entries each title and text go straight to the period at the same
					// index; any other count leaves the texts of every period unset.
					list_forecast.get(count).setTitulo_pred(titulo_pred);
					list_forecast.get(count).setTexto_pred(texto_pred);		
				}
			}	
		}
    }
    
    /** AsyncTask - Municipios */
    public class LoadMunicipios extends AsyncTask<String, Void, Void> {
    	/**
    	 * As in LoadInfMunicipio, these fields are set up on the UI thread when the task is built.
    	 */
    	ProgressDialog pd = new ProgressDialog(context);
    	ImageView ivimagen = ((ImageView)findViewById(R.id.ivimagen));
		Bitmap bm = null;
		SimpleCursorAdapter cursoradapter;
		Boolean cargado = false; 
		
		@Override
		protected void onPreExecute() {
			try {
				pd.setMessage("Loading cities...");
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				
				// The cache check runs here on the UI thread; if the province already has stored
				// cities, the spinner is filled from them and doInBackground downloads nothing.
				cargado = addMunicipiosSpinner();
				
				if (cargado) {
				    ivimagen.setImageBitmap(null);
				    ivimagen.setVisibility(View.GONE);
				    btnFavorito.setVisibility(View.VISIBLE);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			
			Log.i(LOG_TAG,"doInBackground");
			try {
				
				// Downloads only when the cache check found no rows for the province.
				if (!cargado) {
					bm = solicitarMunicipios();					
				}
			} catch (SQLiteConstraintException e) {
	            	Log.e(LOG_TAG, "Error insertando municipio");
			} catch (IOException e1) {
				Log.e(LOG_TAG, "error IO al solicitar los municipios");
				e1.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void noused) {
			super.onPostExecute(noused);
			
			// bm is set only by a download, so the province image is shown and the star hidden
			// only after a fresh fetch.
			if (bm != null) {
					ivimagen.setImageBitmap(bm);
					ivimagen.setVisibility(View.VISIBLE);
					btnFavorito.setVisibility(View.GONE);
			}
			if (!cargado) {
				// After a download, this second call fills the spinner from the rows just stored.
				addMunicipiosSpinner();
			} 
			
			pd.dismiss();
		}
    	
    	private Bitmap solicitarMunicipios() throws IOException {
	
	    	Document doc = Jsoup.connect(url_municXprov).timeout(TIMEOUT).get();
	    	
	    	// The first element with class "image-actual" supplies the province image path.
	    	String url_imagen = doc.getElementsByClass("image-actual").get(0).attr("src");
	    	Bitmap im = downloadBitmap(URL_FORECAST + url_imagen);
	    	Elements municipios = doc.getElementsByClass("provList").select("a[href]");
	    	
	    	// Inserting the placeholder before the cities gives it the first spinner position,
	    	// which onItemSelected skips.
	    	addMunicipiosBD("Choose a city", provincia_seleccionada, "");
	    	
	    	for (Element municipio : municipios) {
	    		String url = URL_ABSOLUTE + municipio.attr("href");
	    		String name = municipio.text();
	    		// Every insert opens and closes its own database connection through
	    		// addMunicipiosBD.
	    		addMunicipiosBD(name, provincia_seleccionada, url);
			}	    
	    	
	    	
	    	return im;    	
		}
    	/**
    	 * Reads the image through an 8 KB buffer and returns null when the resource is missing,
    	 * the stream fails or the data cannot be decoded.
    	 */
    	private Bitmap downloadBitmap(String url_imagen) {
    		
    	    final int IO_BUFFER_SIZE = 8 * 1024;
    		
    	    HttpURLConnection urlConnection = null;
    	    BufferedOutputStream out = null;

    	    try {
    	    	URL url = new URL(url_imagen);
    	    	urlConnection = (HttpURLConnection) url.openConnection();
    	        InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
    	        // The bitmap is decoded before the finally block disconnects the connection, so
    	        // the stream is fully read first.
    	        return BitmapFactory.decodeStream(in);
    	    } catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Error in downloadBitmap - " + e);
				return null;
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error in downloadBitmap ioexception - " + e);
			}
    	    finally {
    	        if (urlConnection != null) {
    	            urlConnection.disconnect();
    	        }
    	        if (out != null) {
    	            try {
    	            	out.close();
    	            } catch (IOException e) {
    	    			Log.e(LOG_TAG, "Error in downloadBitmap t- " + e);
    	            }
    	        }
    	    }
    	    return null;
    	}
    
    	
    	/** Agregar los municipios a la BD */
    	private void addMunicipiosBD (String municipio, String provincia, String url) {
    		
    		// Whether CONFLICT_IGNORE drops a repeated city depends on the constraints of the
    		// Municipios table.
    		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
    		SQLiteDatabase db = mundbhelper.getWritableDatabase();
    		
    		ContentValues cv_id = new ContentValues();
			cv_id.put("municipio", municipio);
			cv_id.put("provincia", provincia);
			cv_id.put("url", url);
			
			if (db != null) {
				try {
					db.insertWithOnConflict("Municipios", null, cv_id, SQLiteDatabase.CONFLICT_IGNORE);
				} catch (SQLiteConstraintException e) {
				}
			}
			
			db.close();

    	}
    	
        /**
         * Returns true only when the province has stored rows, and stores the result in the task's
         * cargado field as well; it is called on the UI thread from both onPreExecute and
         * onPostExecute.
         */
        private Boolean addMunicipiosSpinner() {
    	
        	Spinner spiner_municipios = (Spinner) findViewById(R.id.spinner_municipios);
        	
    		/** Consulta a la DB */
    		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
    		SQLiteDatabase mun = mundbhelper.getReadableDatabase();
    			
    		Cursor c;
    		
			cursoradapter = null;
			
    		try {
    		
    			String[] args = { provincia_seleccionada.toString() };
    		
    			// The cursor is handed to the adapter, which reads the spinner rows from it.
    			c = mun.query("Municipios",
    					  new String[] { "_id", "municipio" },
                          "provincia=?",
                          args,
                          null, null, null);
    		
    			// An empty result means the province was never downloaded, so cargado stays false
    			// and doInBackground fetches it.
    			if (c.getCount() != 0) {
    				
    				String[] from = new String[] { "municipio" };
    				int[] to = new int[] { android.R.id.text1 };
	    		
    				cursoradapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, c, from, to);
    				cursoradapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    						
    				spiner_municipios.setAdapter(cursoradapter);
				
    				// The spinner is reselected only when the current city is a favorite, which
    				// restores the choice when the screen opens from a favorite; if several rows
    				// match, the last one wins.
    				if (checkFavoritos() == true){
    					for (int i=0; i < spiner_municipios.getCount(); i++) {
    						Cursor value = (Cursor) spiner_municipios.getItemAtPosition(i);
    						String municipio = value.getString(value.getColumnIndex("municipio"));
    						if (municipio.equals(municipio_seleccionado)) {
    							spiner_municipios.setSelection(i);
    						}
    					}    					
    				}
    				cargado = true;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Any failure reports not loaded, so a call from onPreExecute falls back to
    			// downloading.
    			cargado = false;
    		} finally {
    			mun.close();
    		}
    		
    		return cargado;
    	}
    }
}

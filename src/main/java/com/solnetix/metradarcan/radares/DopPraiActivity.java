/*
 * Shows an animated radar map for one radar site, chosen by the "doppler", "typeradar" and "lugar"
 * intent extras. onCreate builds the page and image URL fragments from those extras, wires the
 * buttons, and starts the first load by clicking the refresh button. A Refresh task scrapes the
 * radar page for frame image paths into the shared static listaImagenes, downloads each frame into
 * a disk cache, and then shows frame 0. Play starts a thread that posts each frame index, last to
 * first, to handler_actualiza_mapa one second apart. That handler loads the bitmap from the
 * caches, or downloads it, scales it to the view and titles it with the frame time. Touch gestures
 * pan and zoom the map through an image matrix, and a star button toggles a favourites row in
 * SQLite.
 */
package com.solnetix.metradarcan.radares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.solnetix.metradarcan.FavoritosSQLiteHelper;
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.util.AlertDialogs;
import com.solnetix.metradarcan.util.DiskLruCache;
import com.solnetix.metradarcan.util.ImageCache;
import com.solnetix.metradarcan.util.Imagen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Most fields are static, so they are shared by every instance of this screen and outlive any one
 * of them; onCreate rebuilds the URL fragments and resets the flags each time.
 */
public class DopPraiActivity extends TrackedActivity {
	private String LOG_TAG = this.getClass().getName();
	private static float density;
	private static ImageCache mImageCache;

	private static String hora;
	private static String np;
	/**
	 * Set true in onCreate; the next Refresh to finish shifts the map left once and then clears
	 * it, so later refreshes keep the user's position.
	 */
	private static boolean centrado = false;

	private static int widthDevice;

	public static boolean isShowingAnimation = false;
	private ImageButton ibtnPlay;

	private ImageView mapa;
	/**
	 * Shared by the UI thread, the Refresh background thread and the animation thread. It can be
	 * replaced by a new list while scraping, and set to null in onDestroy or after a failed page
	 * request, so readers check for null.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	public static ArrayList<String> listaURL;

	private static Refresh refreshThread;
	private ImageButton ibtnRefresh;

	private ImageButton btnFavorito;

	static SharedPreferences settings;
	static Rect bordes;
	private static int numhores = 3;

	private int height;
	private int width;

	/**
	 * Milliseconds between frames in the animation, so ten frames take about ten seconds.
	 */
	private static final int TIEMPOANIM = 1000;

	private static String pagina;
	private static String activity;

	private static String doppler = null, typeradar=null;
	private static String lugar =null;
	private static String URI_ROADS = null;
	private static String URI_CIRCLE= null;
	private static String URI_DEF_CITIES=null;
	private static String URI_MORE_CITIES=null;
	private static String URI_RIVERS=null;
	private static String URI_ROAD_LABELS=null;

	private static String URI_ABSOLUTE=null;
	private static String URI_ANTERIORES=null;
	private static String URI_ANTERIORES_SNOW=null;
	private static String URI_Ultima_Imagen=null;

	/**
	 * Prefix put before each scraped path to turn it into a full image URL.
	 */
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca/radar/image.php?base=";

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes, the size limit passed to DiskLruCache.openCache.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10; // 10MB
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "ImageFetcher";
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DELETE_CACHE = 0;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() must return a bundle, and "doppler" must be present, because toLowerCase is
		// called on it just below.
		doppler = (String) this.getIntent().getExtras().get("doppler");
		typeradar = (String) this.getIntent().getExtras().get("typeradar");
		lugar = this.getIntent().getExtras().getString("lugar");

		// Overlay query parameters that downloadBitmap appends to each frame URL. The roads
		// overlay uses the doppler id as given, while the others use it in lower case.
		URI_ROADS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads/"+doppler+"_roads.gif";
		URI_CIRCLE="&overlays[]=/cacheable/images/radar/layers_detailed/radar_circle/radar_circle.gif";
		URI_DEF_CITIES="&overlays[]=/cacheable/images/radar/layers_detailed/default_cities/"+doppler.toLowerCase()+"_towns.gif";
		URI_MORE_CITIES="&overlays[]=/cacheable/images/radar/layers_detailed/additional_cities/"+doppler.toLowerCase()+"_towns.gif";
		URI_RIVERS="&overlays[]=/cacheable/images/radar/layers_detailed/rivers/"+doppler.toLowerCase()+"_rivers.gif";
		URI_ROAD_LABELS="&overlays[]=/cacheable/images/radar/layers_detailed/roads_labels/"+doppler.toLowerCase()+"_labs.gif";

		// Page that solicitarDirecciones downloads and scans for frame paths.
		URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id="+doppler;
		// Path prefixes searched for in each page line, one for rain frames and one for snow
		// frames. URI_Ultima_Imagen is the rain prefix with "image.php?base=" before it.
		URI_ANTERIORES = "/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
		URI_ANTERIORES_SNOW = "/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_SNOW_";
		URI_Ultima_Imagen = "image.php?base=/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";

		//quitar notificationbar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarprai);

		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// Profile value read as an int (0 when absent) and sent with the refresh analytics event.
		np = String.valueOf(settings.getInt("np", 0));

		density = this.getResources().getDisplayMetrics().density;

		// Se va a usar para centrar el mapa cuando el usuario no lo ha movido
		centrado = true;
		// downloadBitmap passes the same directory name to DiskLruCache; the handler and cogerFoto
		// read downloaded frames back through this cache.
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		
		this.setTitle(lugar);

		// Reset because the static flag can still be true from an earlier instance.
		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";

		// pagina is the key of the favourites table, so two radars with the same lugar share one
		// favourite row.
		pagina = "Radar "+lugar;
		activity = "com.solnetix.metradarcan.radares.DopPraiActivity";

		// The star icon reflects whether a row with this pagina already exists.
		if(checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click asks the database again instead of relying on the current icon.
				if(checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});

		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Prai", lugar.toString()+" "+np, 1);
				if (isOnline()) {
					try{
						// Both branches replace the reference with a fresh task, because an
						// AsyncTask can be executed only once.
						if (refreshThread!=null)
						{
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}
						else
						{
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					}
					catch(Exception e){
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}
				else
				{
					// Without a network no task is started, and only an information dialog is
					// shown.
					AlertDialogs.alertDialogs(v.getContext(),getString(R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));
				}
			}
		});

		ibtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (listaImagenes != null) {				
					// The flag keeps a second click from starting another animation thread; the
					// thread clears it when it ends.
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.d(LOG_TAG, "No hay imagenes que mostrar");				
				}
			}
		});

		mapa.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// ACTION_MASK strips the pointer index bits, so second-finger down and up events
				// match the POINTER cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					// Moves are applied to this snapshot taken when the gesture starts, so each
					// event sets the full offset instead of adding to the previous one.
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A second finger closer than 12 px to the first does not start a zoom, and
					// the gesture stays in its current mode.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is the ratio to the starting spacing; for example, fingers
							// going from 100 px to 150 px apart give 1.5, applied around their
							// starting midpoint.
							float scale = newDist / oldDist; 
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
				// Applied after every event, including ones that change nothing.
				view.setImageMatrix(matrix);
				return true;
			}

			// Euclidean distance between the first two pointers; for example, points (0,0) and
			// (30,40) give 50.
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}		

			// Writes the average of the first two pointers into the given point, so no new object
			// is made per event.
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
		// The first load goes through the same path as a user refresh, including the online check
		// and the analytics event.
		ibtnRefresh.performClick();
	}


	/**
	 * Pan and zoom state shared by the touch listener and Refresh.onPostExecute. These fields are
	 * set when the object is constructed, before onCreate runs.
	 */
	Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    int mode = NONE;
    
    /**
     * Gesture modes: none, one-finger drag, or two-finger zoom.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The list is static, so a later instance finds it null; Refresh.doInBackground then makes
		// a new one.
		if(listaImagenes!=null && !listaImagenes.isEmpty())
		{
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * msg.what is the index of the frame to show. Messages come from Refresh, from the animation
	 * thread and from the download thread below.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!listaImagenes.isEmpty()) {
					// Runs on the main thread; a cache miss here downloads the frame on another thread
					// and draws it when that asks again.
					Imagen imagen = listaImagenes.get(msg.what);
					String direccion = imagen.getUrl();
					
					// The memory cache is tried first, then the disk cache.
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(direccion);
					if(imagenmapa == null){
						imagenmapa = mImageCache.getBitmapFromDiskCache(direccion);
					}
					if(imagenmapa == null){
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File bmpFile = downloadBitmap(getApplicationContext(), direccion);
								if(bmpFile != null){
									// The downloaded file is decoded through the disk cache and
									// then put in memory, so the repeated request for this index
									// finds it at once.
									imagenmapa = mImageCache.getBitmapFromDiskCache(direccion);
									if(imagenmapa !=null)
										mImageCache.addBitmapToCache(direccion, imagenmapa);
								}
						
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					
					if (imagenmapa!=null) {

						// The bitmap is scaled to the view's current size each time it is shown.
						// resize takes its factor from the height alone.
						width = mapa.getWidth();	
						height = mapa.getHeight();
						try
						{
							imagenmapa = resize(density,width, height, imagenmapa);	
						}
						catch(OutOfMemoryError oom)
						{
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						if(imagenmapa!=null)
						{
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							// Times are read as UTC from the URL but shown by getHoraImagen in the
							// device's default time zone.
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora+" - "+lugar);
							mapa.setImageBitmap(imagenmapa);
							
						}

					}
				}
			}
			catch(IndexOutOfBoundsException e){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};



	/**
	 * Lets background threads show toasts on the main thread: 0 means no frames were found or the
	 * page status was not 200, and 1 means a request or download failed.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
				break;
				
			}

			super.handleMessage(msg);
		}
	};



	/**
	 * Metodo que carga la tabla inicial con las direcciones URL de los radares.
	 * 
	 * @param numhores
	 *            Numero de horas de las que se quiere obtener la foto
	 */
	public void solicitarDirecciones(int numhores) {

		// ResponseHandler que va a gestionar la respuesta a la peticion
		// http
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {

			// Always returns null; the result is left in listaImagenes instead.
			public String handleResponse(HttpResponse response) {
				String res = null;
				StatusLine statusLine = response.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					
					HttpEntity entity = response.getEntity();		

					// 1. Leyendo el array con InputStream
					// y guardando el string.
					try {						
						if (!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}
						
						// Readers that already hold the old list keep using it; new reads see this
						// empty one.
						listaImagenes = new ArrayList<Imagen>();
						
						
						BufferedReader buf = new BufferedReader(new InputStreamReader(entity.getContent()));
						String s;
						try {
							while ((s = buf.readLine()) != null) {
								// URI_Ultima_Imagen contains URI_ANTERIORES, so any line matched
								// through it is cut at the rain prefix. Only the first match in a
								// line is taken.
								if (s.contains(URI_Ultima_Imagen) || s.contains(URI_ANTERIORES)
										|| s.contains(URI_ANTERIORES_SNOW)) {

									String aux;
									if (s.contains(URI_ANTERIORES) || s.contains(URI_Ultima_Imagen)){								
										// Cuts from the prefix through the first following "GIF";
										// for example, "...RAIN_yyyy_MM_dd_HH_mm.GIF" in the line
										// becomes the path ending in ".GIF", which is then
										// prefixed with URI_FORM_ADRESS.
										aux = s.substring(s
												.indexOf(URI_ANTERIORES),
												s.indexOf("GIF", s.indexOf(URI_ANTERIORES)) + 3);
									}
									else
									{
										aux = s.substring(s
												.indexOf(URI_ANTERIORES_SNOW),
												s.indexOf("GIF", s.indexOf(URI_ANTERIORES_SNOW)) + 3);
									}

									aux = URI_FORM_ADRESS + aux;
									
									Boolean contiene = false;
									//Para que no repita URLs de imagenes
									for(Imagen i : listaImagenes)
									{
										if(i.getUrl().equals(aux))
											contiene = true;
									}
									
									if(!contiene)
										listaImagenes.add(new Imagen(aux));
									
								}
							}
							if(listaImagenes.isEmpty())
							{
								handler_error_captura.sendEmptyMessage(0);
							}
							buf.close();
							// After the scan, the first collected frame is dropped from the list.
							if(!listaImagenes.isEmpty())
								listaImagenes.remove(0);
						} catch (IOException e) {
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						}
					} catch (IOException ex) {
						handler_error_captura.sendEmptyMessage(1);
						ex.getStackTrace();
					}

				} else {					
					Log.i(LOG_TAG,"Fallo al capturar web, status != 200");
					handler_error_captura.sendEmptyMessage(0);
				}
				return res;
			}
		};

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// Se define la url absoluta la cual debemos leer.
			HttpGet httpmethod = new HttpGet(URI_ABSOLUTE);

			// The page is handled inside execute; any exception from the request or the handler
			// shows the error toast, and an IOException also empties and nulls the list.
			httpclient.execute(httpmethod, responseHandler);

		} catch (ClientProtocolException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG,"Fallo con protocolo");
			e.getStackTrace();
		} catch (IOException e) { // El rollo de excepcion de no tener
			handler_error_captura.sendEmptyMessage(1);
			// conexion
			Log.i(LOG_TAG,"Fallo con ioException");
			if(listaImagenes!=null && !listaImagenes.isEmpty())
			{
				listaImagenes.clear();
				listaImagenes = null;
			}
			e.getStackTrace();
		} catch(Exception e)
		{	
			e.getStackTrace();
			handler_error_captura.sendEmptyMessage(1);

			Log.i(LOG_TAG,"DefaultHttpClient - Fallo de conexion?");
		}
	}

	/**
	 * Downloads each listed frame in order on the background thread; any exception clears the
	 * whole list.
	 */
	private void solicitarImagenes() {
		try {
			for(Imagen imagen : listaImagenes)
			{
				cogerFoto(imagen);
			}
		} catch (Exception e) {	
			listaImagenes.clear();
			Log.i(LOG_TAG,"Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	/**
	 * Metodo que carga la foto del radar a traves de la URL.
	 * 
	 * @param img
	 *            Imagen de la lista del radar de la que debe obtener
	 *            la foto
	 */
	private Boolean cogerFoto(Imagen img) {
		Boolean capturada = false;
		Bitmap imagenmapa = null;
		
		String refer = img.getUrl();
		
		File bmpFile = null;
		
		if(mImageCache!=null)
			imagenmapa = mImageCache.getBitmapFromDiskCache(refer);
		
		if(imagenmapa == null){
			bmpFile = downloadBitmap(getApplicationContext(), refer);
		}
		
		if(imagenmapa != null || bmpFile != null)
		{
			img.setDate(getDateImagen(refer));
			// set does not change the list's structure, so the for-each loop in solicitarImagenes
			// can go on after this call.
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
			
			// The bitmap was decoded only to test that the frame is cached, so its memory is freed
			// at once.
			if(imagenmapa!=null)
				imagenmapa.recycle();

			return capturada;
	}

	/**
	 * The list size is read once, then the indices are posted from last to first, so index 0 is
	 * shown last. Frames that are not cached yet are shown when their download finishes.
	 */
	private void mostrarAnimacion() {
		Thread t = new Thread() {

			public void run() {
				int i = listaImagenes.size() - 1;
				while (i >= 0) {
					try {

						handler_actualiza_mapa.sendEmptyMessage(i);
						i--;
						try {
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
						e.printStackTrace();
						isShowingAnimation = false;
						break;
					}
				}
				// Clearing the flag lets the play button start the animation again.
				isShowingAnimation = false;
			}
		};
		t.start();
	}

	/**
	 * Shows index 0, the same frame the animation ends on, and does nothing when the list is null
	 * or empty.
	 */
	private void mostrarUltimaImagen() {
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			try {
				handler_actualiza_mapa.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG,"Fallo al recargar la imagen");
			}
		}
	}

	private Date getDateImagen(String direccion) {
		SimpleDateFormat formatAux = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		formatAux.setTimeZone(TimeZone.getTimeZone("UTC"));
		String aux;

		Date d = null;
		// The timestamp is taken from the first "20" in the URL up to the character before "GIF",
		// read as yyyy_MM_dd_HH_mm in UTC; for example "2012_05_14_18_30_" gives 18:30 UTC. The
		// prefix therefore matches years 2000 to 2099, and a URL without it makes indexOf
		// return -1 and substring throw.
		aux = direccion
				.substring(direccion.indexOf("20"), direccion.indexOf("GIF") - 1);
		try {
			d = formatAux.parse(aux);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG,"Fallo al parsear la hora");
		}
		// Returns null when the text does not match the pattern.
		return d;
	}

	/**
	 * Formats hours and minutes in the device's default time zone.
	 */
	private String getHoraImagen(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(date);

	}
	
	/**
	 * The progress dialog is created with the task, on the UI thread where the task is
	 * constructed. onDestroy dismisses it through the static reference.
	 */
	public class Refresh extends AsyncTask<String,Void,Void>
	{
		ProgressDialog dialog = new ProgressDialog(DopPraiActivity.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));			    
				// The user can dismiss the dialog with the back key but not by touching outside
				// it.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e2) {
				e2.printStackTrace();
			}
		}

		protected Void doInBackground(String... params) {
			Log.i(LOG_TAG,"doInBackground");

			try {
				if (listaImagenes == null) {
					listaImagenes = new ArrayList<Imagen>();
				}
				// The list is emptied first so that a refresh never mixes old and new frames, even
				// if the page request fails.
				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}

				// Realizando la solicitud de todas las direcciones
				// de imagenes
				solicitarDirecciones(numhores);

				// Descargando cada una de las imagenes desde su direccion
				solicitarImagenes();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after both steps. For example, a 480 px wide view moves the map
		 * 120 px to the left on the first refresh.
		 */
		protected void onPostExecute(Void result) {
			dialog.dismiss();			
			if (centrado) {
				matrix.postTranslate(-(mapa.getWidth()/4), 0);
				mapa.setImageMatrix(matrix);
				centrado=false;
			}	
			mostrarUltimaImagen();
		}

	}
	
	/**
	 * Scales uniformly by view height / image height. For example, a 600x480 image in an 800 px
	 * tall view gets a factor of about 1.667 and becomes about 1000x800. If creating the bitmap
	 * fails, the original bitmap is returned.
	 */
	public Bitmap resize(float density,float ancho, float alto, Bitmap imagenmapa) {


		float escaladoImagenFinalH = alto / imagenmapa.getHeight();
		float escaladoImagenFinalW = escaladoImagenFinalH;

		// el nuevo tamaño de la imagen se define por la razon de escala
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrixmapa = new Matrix();
		// RESIZE THE BIT MAP
		matrixmapa.postScale(escaladoImagenFinalW,
				escaladoImagenFinalH);

		// RECREATE THE NEW BITMAP
		try {
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(),
					matrixmapa, true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagenmapa;
	}

	

	/**
	 * Opens the disk cache on each call and maps the URL to a file path in it. A cached URL
	 * returns that file without any network access; otherwise the frame is fetched with the
	 * overlays appended, and the file is returned on success or null on failure. The cache key is
	 * the URL without the overlays.
	 */
	public File downloadBitmap(Context context, String urlString) {

		File cacheFile =null;

		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);

		cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {

				final URL url = new URL(urlString+URI_ROADS+URI_DEF_CITIES+URI_MORE_CITIES+URI_ROAD_LABELS+URI_CIRCLE);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Bytes are copied one at a time through 8 KB buffers on both sides.
				final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8*1024);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8*1024);

				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				// The finally block still runs before this return, closing and flushing the
				// output, so the file is complete when the caller reads it.
				return cacheFile;
			}
			catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				e.printStackTrace();
				handler_error_captura.sendEmptyMessage(1);
			}
			catch (final IOException e) {
				// A partial file would later be taken for a cached frame.
				cacheFile.delete();
				Log.e(TAG, "Error in downloadBitmap s- " + e);
			}

			finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				if (out != null) {
					try {
						out.close();
					}
					catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap t- " + e);
					}
				}
			}
			// Reached only after a caught failure, so the caller gets null.
			cacheFile = null;
		}
		return cacheFile;
	}
	/**
	 * Check if there is a connection
	 * @return boolean
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Online means an active network exists and is connected or connecting.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DELETE_CACHE:
            dialog = new AlertDialog.Builder(DopPraiActivity.this)
                .setIcon(R.drawable.ic_menu_delete)
                .setTitle(R.string.s_alert_dialog_two_buttons_title)
                .setMessage(R.string.s_alert_dialog_delCache)
                .setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(mImageCache != null){
                    		mImageCache.clearCaches();
                    		Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
                    	}
                    }
                })
                .setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	return;
                    }
                })
                .create();
        }

        return dialog;
    }
	
	/**
	 * Inserts one row with bound parameters. This method does not check for an existing row; the
	 * star click handler calls checkFavoritos first.
	 */
	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper( this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null)
		{
			db.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar) "
					+ "VALUES (?, ?, ?, ?, ?)", new Object[] {pagina, activity, doppler, typeradar, lugar});

			db.close();
		}
	}

	/**
	 * True when at least one row has this pagina; both the cursor and the database are closed
	 * before returning.
	 */
	private boolean checkFavoritos() {
		boolean contiene = false;

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper( this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] {pagina};

		Cursor c = db.rawQuery("SELECT pagina, activity, doppler, typeradar, lugar FROM Favoritos WHERE pagina=?", args);

		if (c.moveToFirst()) {
			contiene = true;
		}

		c.close();
		db.close();

		return contiene;
	}

	/**
	 * Deletes every row with this pagina, so duplicate rows are removed together.
	 */
	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper( this, "DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null)
		{
			String[] args = new String[] {pagina};

			db.delete("Favoritos", "pagina=?", args);	

			db.close();
		}
	}


}

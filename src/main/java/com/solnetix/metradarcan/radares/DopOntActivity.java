/*
 * Shows the recent frames of one weather radar station as a pannable, pinch-zoomable map that can
 * be animated, with a favourites star stored in SQLite. A Refresh task scans the station's radar
 * page for frame addresses into the shared static list listaImagenes, then downloads each frame
 * into a disk cache. It is started by the refresh button, which onCreate also presses once itself.
 * The map changes only through handler_actualiza_mapa, which takes a list index, loads and scales
 * that frame and puts its time in the title. Errors from any thread are posted as code 0 or 1 to
 * handler_error_captura.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

public class DopOntActivity extends TrackedActivity {
	private String LOG_TAG = getClass().getName();
	/**cache imagenes **/
	private static final String TAG = "ImageFetcher";  
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	/**
	 * Static, so one cache object is shared by every instance of the screen; onCreate replaces it
	 * each time the activity is created.
	 */
	private static ImageCache mImageCache;
	
	/**
	 * Delay in milliseconds between animation frames, so a list of n frames plays in about n
	 * seconds.
	 */
	private static final int TIEMPOANIM = 1000; 
	/**
	 * Guards the play button so a new animation thread starts only when none is playing; the
	 * animation thread clears it after posting its last index.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * Filled by solicitarDirecciones and read by index from handler_actualiza_mapa; it is used
	 * from the Refresh background thread, animation and download threads and the UI thread, and
	 * onDestroy sets it to null.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	private static String doppler = null;
	private static String typeradar = null;
	private static String lugar = null;
	private static String hora;
	
	private static String URI_ROADS = null;
	private static String URI_CIRCLE = null;
	private static String URI_DEF_CITIES = null;
	private static String URI_MORE_CITIES = null;
	private static String URI_RIVERS = null;
	private static String URI_ROAD_LABELS = null;
	
	private static String URI_ABSOLUTE;
	private static String URI_ANTERIORES;
	private static String URI_ANTERIORES_SNOW;
	private static String URI_Ultima_Imagen;
	/**
	 * Prefix put in front of each frame path cut from the page; downloadBitmap later appends the
	 * overlay parameters to the result.
	 */
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca/radar/image.php?base=";
	
	private ImageView mapa;
	private ImageButton ibtnPlay;
	private ImageButton btnFavorito;
	private ImageButton ibtnRefresh;
	
	private int width,height;
	/**
	 * matrix is the transform shown on the map, savedMatrix its snapshot when a gesture starts;
	 * each move is applied to the snapshot, not added to the previous move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static Rect bordes;
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * DRAG after one finger goes down, ZOOM after a second finger lands far enough away, NONE once
	 * any finger lifts.
	 */
	int mode = NONE;
	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger distance when the pinch began; each move scales by the current distance divided by
	 * this.
	 */
	float oldDist = 1f;
	private static float density;
	
	/**
	 * Set in onCreate so that only the first Refresh to finish shifts the map; onPostExecute
	 * clears it.
	 */
	private static boolean centrarOriginal = false;
	
	private static int numhores = 3;
	
	private static Refresh refreshThread;
	
	static SharedPreferences settings;
	private static String np;
	
	//* Variables para guardar en la base de datos de favoritos *//
	private static String pagina; 
	private static String activity; 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// If the intent carries no extras bundle, getExtras() returns null and this line throws; a
		// missing doppler value makes the toLowerCase calls below throw.
		doppler = (String) this.getIntent().getExtras().get("doppler");
        typeradar = (String) this.getIntent().getExtras().get("typeradar");
        lugar = getIntent().getExtras().getString("lugar");
        
        // These overlay query parts are appended to frame addresses in downloadBitmap so the
        // server draws them over the radar image.
        URI_ROADS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads/"+doppler+"_roads.gif";
    	URI_CIRCLE = "&overlays[]=/cacheable/images/radar/layers_detailed/radar_circle/radar_circle.gif";
    	URI_DEF_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/default_cities/"+doppler.toLowerCase()+"_towns.gif";
    	URI_MORE_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/additional_cities/"+doppler.toLowerCase()+"_towns.gif";
    	URI_RIVERS = "&overlays[]=/cacheable/images/radar/layers_detailed/rivers/"+doppler.toLowerCase()+"_rivers.gif";
    	URI_ROAD_LABELS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads_labels/"+doppler.toLowerCase()+"_labs.gif";
        // The station page to scan. URI_Ultima_Imagen is URI_ANTERIORES with "image.php?base=" in
        // front, so any line matching it also contains URI_ANTERIORES.
        URI_ABSOLUTE="http://www.weatheroffice.gc.ca/radar/index_e.html?id="+doppler;
        URI_ANTERIORES="/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
        URI_ANTERIORES_SNOW="/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_SNOW_";
        URI_Ultima_Imagen="image.php?base=/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radaront);

		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// Read only to label analytics events; it is "0" when the preference was never saved.
		np = String.valueOf(settings.getInt("np", 0));
		
		density = getResources().getDisplayMetrics().density; 
		
		centrarOriginal = true;
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		setTitle(lugar);
		isShowingAnimation = false;
		
		mapa = (ImageView)findViewById(R.id.mapa);
		ibtnPlay = (ImageButton)findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton)findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
		
		hora = "";
		
		// Favoritos
		pagina="Radar "+lugar;
		// The favourite row is keyed by pagina, "Radar " plus the place name; the star shows on
		// while such a row exists.
		activity="com.solnetix.metradarcan.radares.DopOntActivity";
		if(checkFavoritos()) btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else btnFavorito.setImageResource(R.drawable.ic_menu_star);
		btnFavorito.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The database is queried again on each click, so the icon follows the stored
				// state rather than a remembered flag.
				if (checkFavoritos()) { delFavorito(); btnFavorito.setImageResource(R.drawable.ic_menu_star); }
				else { addFavoritos(); btnFavorito.setImageResource(R.drawable.ic_menu_star_on); }
			}
		});
		
		ibtnRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Ont", lugar.toString()+" "+np, 1);
				// Offline, no task starts and an alert is shown instead.
				if (isOnline() == true){
					try { 
						// Both branches start a fresh Refresh because an AsyncTask can be executed
						// only once; the reference kept is the newest task, which is the one
						// onDestroy cancels.
						if (refreshThread != null){
 							refreshThread = null;
 							refreshThread = new Refresh(); 
 							refreshThread.execute(); //inicia descarga y captura en background
							} 
						else { 
 							refreshThread = new Refresh();
 							refreshThread.execute(); 
							}
					} catch (Exception e) { Log.i(LOG_TAG, "Fallo al cargar imagenes");  e.printStackTrace(); }
				} 
				else { 
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});
        ibtnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (listaImagenes != null ){
					// A press while frames are still playing is ignored.
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion(); 
						}
					Log.d(LOG_TAG,"No hay imagenes que mostrar");
				}
			}
		});
        
        mapa.setOnTouchListener(new OnTouchListener() {
        	
        	
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {

                ImageView view = (ImageView) v;

        		// Handle touch events here...
        		switch (event.getAction() & MotionEvent.ACTION_MASK) {
        		// Snapshot the transform and the touch point; later moves translate the snapshot
        		// by the distance from this point.
        		case MotionEvent.ACTION_DOWN:
        			savedMatrix.set(matrix);
        			start.set(event.getX(), event.getY());
        			mode = DRAG;
        			break;
        		case MotionEvent.ACTION_POINTER_DOWN:
        			oldDist = spacing(event);
        			// Below 12 pixels the fingers count as one touch, which also keeps oldDist
        			// well away from zero before it becomes a divisor.
        			if (oldDist > 12f) {
        				savedMatrix.set(matrix);
        				midPoint(mid, event);
        				mode = ZOOM;
        			}
        			break;
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_POINTER_UP:
        			mode = NONE;
        			break;
        		case MotionEvent.ACTION_MOVE:
        			if (mode == DRAG) {
        				matrix.set(savedMatrix);
        				// Example: down at (100,200) and now at (130,180), so the snapshot is
        				// shifted by (30,-20).
        				matrix.postTranslate(event.getX() - start.x, event.getY()
        						- start.y); // create the transformation in the matrix of points
        			} else if (mode == ZOOM) {
        				// pinch zooming
        				float newDist = spacing(event);
        				if (newDist > 12f) {
        					matrix.set(savedMatrix);
        					// Example: a pinch begun 100 px apart and now 150 px apart gives scale
        					// 1.5 about the midpoint saved when the second finger went down.
        					float scale = newDist / oldDist; // setting the scaling of the
        													 // matrix...if scale > 1 means
        													 // zoom in...if scale < 1 means
        													 // zoom out
        					matrix.postScale(scale, scale, mid.x, mid.y);
        				}
        			}
        			break;
        		}

        		view.setImageMatrix(matrix); // display the transformation on screen
        		return true;
			}
        		// Reads pointers 0 and 1; it is only called on a second finger going down or while
        		// in ZOOM, when two pointers are down.
        		private float spacing(MotionEvent event) {
        			float x = event.getX(0) - event.getX(1);
        			float y = event.getY(0) - event.getY(1);
        			return FloatMath.sqrt(x * x + y * y);
        		}

        		private void midPoint(PointF point, MotionEvent event) {
        			float x = event.getX(0) + event.getX(1);
        			float y = event.getY(0) + event.getY(1);
        			point.set(x / 2, y / 2);
        		}
		});
        // The first download goes through the same listener, so the online check and analytics
        // event apply to it too.
        ibtnRefresh.performClick();
	}

	@Override
	public void onDestroy(){
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		if (listaImagenes != null) { listaImagenes.clear(); listaImagenes = null;}
		super.onDestroy();
	
	}
    
    
	/**
	 * Runs synchronously on the calling thread, here Refresh's background thread: it GETs the
	 * station page, and the handler rebuilds listaImagenes from lines naming a rain or snow frame.
	 * A page with no match or a status other than 200 posts code 0; read or connection errors post
	 * code 1.
	 */
	public void solicitarDirecciones(int numhores){
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {
			// Returns null in every branch; the frame list is the real result.
			public String handleResponse(HttpResponse response) {
				
				StatusLine statusLine = response.getStatusLine();
				String responseBody = null;
				 
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					try{
						if (!listaImagenes.isEmpty()){ listaImagenes = null; } 
						listaImagenes = new ArrayList<Imagen>();
						BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
						try {
							String str;
		   			        while((str=br.readLine())!=null) {
	
		   			        	if (str.contains(URI_Ultima_Imagen) || str.contains(URI_ANTERIORES) || str.contains(URI_ANTERIORES_SNOW)) {
		   			        		
		   			        		String s;
		   			        		// Cuts from the start of the rain path to just after the next
		   			        		// "GIF", keeping those three letters; snow-only lines take the
		   			        		// other branch.
		   			        		if(str.contains(URI_ANTERIORES) || str.contains(URI_Ultima_Imagen)) s = str.substring(str.indexOf(URI_ANTERIORES),str.indexOf("GIF", str.indexOf(URI_ANTERIORES))+3);
		   			        		else s = str.substring(str.indexOf(URI_ANTERIORES_SNOW), str.indexOf("GIF", str.indexOf(URI_ANTERIORES_SNOW))+3);
									String direccion = URI_FORM_ADRESS + s;
	   								Boolean contiene = false;
	   								// Linear duplicate check by full address, so a frame named on
	   								// several lines is kept once.
	   								for (Imagen i : listaImagenes) if (i.getUrl().equals(direccion)) contiene = true;
	   								if (!contiene) listaImagenes.add(new Imagen(direccion));
		   			        	}
		   			        }
		   				    if (listaImagenes.isEmpty()) handler_error_captura.sendEmptyMessage(0);
		   			        br.close();
		   					
		   			        if (!listaImagenes.isEmpty()){
		   			        	// After the whole page is scanned, the first address found in page
		   			        	// order is dropped from the list.
		   			        	listaImagenes.remove(0);
		   					}
		   			        
	   					} catch (IOException e) { e.printStackTrace(); handler_error_captura.sendEmptyMessage(1); }
					} catch (IOException e) { e.getStackTrace(); handler_error_captura.sendEmptyMessage(1); }
				} else {Log.i(LOG_TAG, "Fallo al capturar web, status != 200"); handler_error_captura.sendEmptyMessage(0);}

				return responseBody;
				}
			};
		
			try {
	            DefaultHttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);  //obtener un objeto get
	            httpclient.execute(httpMethod, responseHandler); //se ejecuta, esperando la respuesta
	        } catch (ClientProtocolException e) { Log.i(LOG_TAG, "Fallo con protocolo"); e.getStackTrace();
	handler_error_captura.sendEmptyMessage(1);
	        } catch (IOException e) { Log.i(LOG_TAG, "Fallo con ioException"); if (listaImagenes != null) { listaImagenes.clear(); listaImagenes = null;} e.getStackTrace(); 
	handler_error_captura.sendEmptyMessage(1);
	        } catch (Exception e) { e.getStackTrace(); handler_error_captura.sendEmptyMessage(1); Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?"); }
	}
	
	
	/**
	 * Downloads every listed frame in order; any exception empties the list, so
	 * handler_actualiza_mapa finds nothing to show.
	 */
	private void solicitarImagenes(){
		
		try {  
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}
		} catch (Exception e) { listaImagenes.clear(); Log.i(LOG_TAG, "Fallo al coger imagen"); e.getStackTrace(); } 
	}
	

	/**
	 * A frame counts as captured when it is already on disk or was just downloaded; only then is
	 * its date parsed from its address. The bitmap decoded for the cache check is recycled because
	 * only its presence matters.
	 */
	private Boolean cogerFoto(Imagen img) {
		
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;
		if (mImageCache!= null) { bitmap = mImageCache.getBitmapFromDiskCache(url); }
		if (bitmap == null) {
			
			f = downloadBitmap(getApplicationContext(),url);
		}
		if (bitmap != null || f != null){
			
			img.setDate(getDateImagen(url)); //obtiene la fecha de la imagen a partir de su url
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
		
		if(bitmap != null){
			bitmap.recycle();
		}
		return capturada;
	}
			

	/**
	 * Plays from the last index down to 0 by posting each index to handler_actualiza_mapa,
	 * TIEMPOANIM apart; with 4 frames it posts 3, 2, 1, 0 over about four seconds. The size is
	 * read once when the thread starts.
	 */
	private void mostrarAnimacion() {
		
			new Thread(){
			 	@Override
			 	public void run() {
			 		int numdirecciones;
			 		numdirecciones = listaImagenes.size()-1;
			 		try{ 		
			 			while(numdirecciones >= 0) {
			 				handler_actualiza_mapa.sendEmptyMessage(numdirecciones);
			 				numdirecciones--;
			 				try {
			 					sleep(TIEMPOANIM);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (Exception e){
			 					e.printStackTrace();
			 					}
			 			}
			 		} catch (Exception e){ Log.i(LOG_TAG,"Cancelar mostrarAnimacion()"); e.printStackTrace(); isShowingAnimation = false;}
				 	isShowingAnimation = false;
			 	}
			 }.start();
		}
	
	private void mostrarUltimaImagen(){
		
		if (listaImagenes == null || listaImagenes.isEmpty()) ;
		else { try { 
			handler_actualiza_mapa.sendEmptyMessage(0);//posicion 0, se muestra la ultima 
			} catch (Exception e) { e.printStackTrace(); Log.i(LOG_TAG, "Fallo al recargar la imagen");}
		}
	}
	
	/**
	 * Created on the UI thread with the activity, so it runs there; msg.what is the list index to
	 * show.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
	 	public void handleMessage(Message msg) {
	 		
	 		try { 			
	 			if (!listaImagenes.isEmpty() ) {
	 				Imagen imagen = listaImagenes.get(msg.what);
	 				String url = imagen.getUrl();
	 				// The memory cache is tried first, then the disk cache.
	 				Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
	 				if (imagenmapa == null){
	 					imagenmapa= mImageCache.getBitmapFromDiskCache(url);
	 				}
	 				if (imagenmapa == null) {
	 					// The download runs on another thread, off the UI thread; once the frame is cached
	 					// this index is asked for again.
	 					final int indice = msg.what;
	 					new Thread() {
	 						public void run() {
	 							Bitmap imagenmapa = null;
			 					File f = downloadBitmap(getApplicationContext(),url);
			 					if (f != null){
			 						imagenmapa= mImageCache.getBitmapFromDiskCache(url);
			 						if (imagenmapa!=null) mImageCache.addBitmapToCache(url, imagenmapa);
			 					}
	 							if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
	 						}
	 					}.start();
	 				}
					
	 				if (imagenmapa != null){
	 					// The view's current size; before layout both are 0.
	 					width  = mapa.getWidth();
	 					height = mapa.getHeight();
	 					
	 					// If scaling runs out of memory the unscaled bitmap is shown.
	 					try { imagenmapa = resize(density, width, height, imagenmapa);
					    	} catch (OutOfMemoryError oom) { Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
					    	oom.getStackTrace(); }
	 					
						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							// Formats a date parsed as UTC in the device's time zone.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora+ " - "+lugar);
							mapa.setImageBitmap(imagenmapa); 
						} 
					} 
				}
			} catch (IndexOutOfBoundsException e) { Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace(); 
			} catch (Exception e) { Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
				}
		}
	};
	
	/**
	 * Code 0 reports no frames found, code 1 frames not available; background threads post here so
	 * the toast is shown on the UI thread.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 0: Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG).show(); break;
			case 1: Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show(); break;
			}
			super.handleMessage(msg);
		}
	};
		
	private Date getDateImagen(String direccion){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		// The date is cut from the first "20" up to the character before "GIF", which drops the
		// dot. A name ending in yyyy_MM_dd_HH_mm.GIF therefore yields text that matches the
		// pattern. If either marker is missing, substring throws and no date is set.
		String str = direccion.substring(direccion.indexOf("20"),direccion.indexOf("GIF")-1);
		try {
			date = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
		return date;
   }
	
	/** Formats the image time as HH:mm */
	private String getHoraImagen(Date date) { 
		
		// Uses the device's default time zone, so a frame time parsed as UTC appears in local
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
}
	
    /**
     * Both axes use newHeight divided by the bitmap height, keeping the aspect ratio; a
     * 480-pixel-tall frame for a 960-pixel view scales by 2, so 600 wide becomes 1200.
     */
    public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa){
    	
    	float scaleHeight;
    	float scaleWidth;
    	Bitmap bitmapOrig = imagenmapa;

    	scaleHeight = newHeight / bitmapOrig.getHeight();
    	scaleWidth = scaleHeight;

   		// Matrix para pintar la imagen
   		Matrix matrixmapa = new Matrix();
   		matrixmapa.postScale(scaleWidth, scaleHeight);
   		
   		try {
			// If this fails, the original bitmap is returned unchanged.
			bitmapOrig =  Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
   		} catch (OutOfMemoryError out) { System.out.println("Error de memoria"); out.getStackTrace(); }
   		catch (Exception e) { e.printStackTrace(); }

   		return bitmapOrig;
    }
    
    /**
     * Returns the cache file for urlString; when the key is already cached the file is returned
     * with no download. The key is the frame address without overlays, while the stored image
     * includes them.
     */
    public File downloadBitmap(Context context, String urlString ) {
    	
    	File cacheFile = null;
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		
		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);      
		// The disk cache is opened on each call with the 10 MB limit.
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		cacheFile = new File(cache.createFilePath(urlString));
		
		if(!cache.containsKey(urlString)){

			try {
				
				// Overlays are added only to the request, not to the cache key.
				URL url = new URL(urlString+URI_ROADS+URI_DEF_CITIES+URI_MORE_CITIES+URI_ROAD_LABELS+URI_CIRCLE);
		        
		        urlConnection = (HttpURLConnection) url.openConnection();
		    	InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		    
		        out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
		        int b;
		        // Copies byte by byte; the 8 KB buffers on both streams stop each byte from
		        // becoming its own read or write on the connection or file.
		        while ((b = in.read()) != -1) {
		            out.write(b);
		        }
		        
		    } catch (FileNotFoundException fnfe) {
	    		// HttpURLConnection raises this for error statuses such as 404; the caller gets
	    		// null and code 1 is posted.
	    		Log.e(TAG, "Error in downloadBitmap - "+fnfe);
	    		fnfe.printStackTrace();
	    		cacheFile = null;
	    		handler_error_captura.sendEmptyMessage(1);
	    	} catch (IOException e) {
		        // A partial file would later be taken for a cached frame.
		        cacheFile.delete();
		        Log.e(TAG, "Error in downloadBitmap s- " + e);
		        cacheFile = null;
		    } finally {
		        if (urlConnection != null) {
		            urlConnection.disconnect();
		        }
		        if (out != null) {
		            try {
		                out.close();
		            } catch (final IOException e) {
		                Log.e(TAG, "Error in downloadBitmap t- " + e);
		            }
		        }
		    }
		} 
        return cacheFile;
    }

	
	@Override
	protected Dialog onCreateDialog(int id) {  //funcion interna de android para trabajar con dialogos con opción a ser llamado desde fuera por showDialog  (Id);
		Dialog dialog=null;
		switch (id) {


		// Confirmation that clears both image caches; any other id returns null.
		case DELETE_CACHE:
					dialog = new AlertDialog.Builder(DopOntActivity.this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog,int whichButton) {
							if (mImageCache != null){
								mImageCache.clearCaches();
								Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
							}
						}
							}
							)
							.setNegativeButton(R.string.s_alert_dialog_cancel,
									new DialogInterface.OnClickListener() {
								// Cancel only dismisses the dialog.
								public void onClick(DialogInterface dialog, int whichButton) {

								}
									}
									)
									.create();
				break;
		}
		return dialog;
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Online means an active network that is connected or connecting; no active network
	    // returns false.
	    if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

	private static final int DELETE_CACHE = 0;
	

	public class Refresh extends AsyncTask<String, Void, Void>	{

		/**
		 * Built with the activity as context when the task object is created, so each Refresh has
		 * its own dialog.
		 */
		ProgressDialog dialog = new ProgressDialog(DopOntActivity.this);
		@Override 
		protected void onPreExecute() {
			try { 
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// Back dismisses the dialog but does not cancel the task, which still finishes and
				// shows the newest frame.
				dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) { e.printStackTrace(); }
		}
		
		protected Void doInBackground(String... urls) {
		
			Log.i(LOG_TAG, "doInBackground");
			try { 
				// The list can be null after onDestroy or after a connection error in
				// solicitarDirecciones.
				if (listaImagenes == null) listaImagenes = new ArrayList<Imagen>();
				if (!listaImagenes.isEmpty()) listaImagenes.clear();
				
				solicitarDirecciones(numhores); 
				solicitarImagenes(); 
			} catch (Exception e) { e.printStackTrace();  }
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			
			dialog.dismiss();
			if(centrarOriginal) {
				// Shifts the map left by a quarter of the view width, once per created screen.
				matrix.postTranslate(-(mapa.getWidth()/4), 0);
				mapa.setImageMatrix(matrix); 
				centrarOriginal = false;
			}
			// Shows index 0 if any frame survived.
			mostrarUltimaImagen();
			}
	}
	
	

	//************************************ Favoritos ************************************// 
	private void addFavoritos(){
			
			   //Abrimos la base de datos 'DBFavoritos' en modo escritura
			   FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
			   
			   // All three favourite methods open the database with the same name and version and
			   // close their own connection.
			   SQLiteDatabase db = favdbhelper.getWritableDatabase();
			   
			   if (db != null) { 	   
				   // Values are bound as arguments, so quotes in the place name do not break the
				   // statement.
				   db.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar) " + 
	                          "VALUES (?, ?, ?, ?, ?)", new Object[] { pagina, activity, doppler, typeradar, lugar });
				   db.close();
			   }   
	   }
	   
	   private boolean checkFavoritos() {
		   
		   boolean contiene=false;
	  	   
		   FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null,2);
		   
		   SQLiteDatabase db = favdbhelper.getReadableDatabase();
		   
		   String[] args = new String[] { pagina };


		   Cursor c = db.rawQuery("SELECT pagina, activity, doppler, typeradar, lugar FROM Favoritos WHERE pagina=?", args);
		   
	       //Nos aseguramos de que existe al menos un registro
		   if (c.moveToFirst()) {
	    	   contiene=true;
		   }
		   c.close();
		   db.close();
		   return contiene;
	    }
	   
	   private void delFavorito(){
		   
		   FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null,2);
		   
		   SQLiteDatabase db = favdbhelper.getWritableDatabase();
		   
		   //Si hemos abierto correctamente la base de datos
		   if (db != null) { 	   
			   
			   //Eliminamos el registro seleccionado

			   String[] args = new String[] {pagina}; 

			   // Removes every row with this key, including duplicates.
			   db.delete("Favoritos", "pagina=?", args);
			   
			   db.close();
		   }
	   }
		//************************************ Favoritos ************************************//
}

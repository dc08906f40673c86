/*
 * Shows an animated regional radar composite. Each refresh fetches a radar web page on a
 * background task, cuts the frame image addresses out of its text, downloads each frame into a
 * disk cache, and then shows the frame at index 0. The play button steps through the frames from
 * the end of the list back to index 0, one per second. Frames are requested by sending their index
 * to a UI-thread handler, which loads the bitmap from memory or disk, scales it to the view and
 * puts its time in the title. The frame list, the cache, the refresh task and several flags are
 * static, so every instance and every background thread shares them.
 */
package com.solnetix.metradarcan.radares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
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

public class MRPRAIRIESActivity extends TrackedActivity {
	private String LOG_TAG = this.getClass().getName();

	/**
	 * Path prefixes searched for in each line of the fetched page. The rain prefix is tested
	 * first, so a line holding both prefixes yields only the rain address.
	 */
	private static final String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_WRN/COMPOSITE_WRN_PRECIP_SNOW_";	
	private static final String URI_Ultima_Imagen = "/data/radar/detailed/temp_image/COMPOSITE_WRN/COMPOSITE_WRN_PRECIP_RAIN_";
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";

	/**
	 * The page requested by solicitarDirecciones; the frame addresses are parsed out of its HTML.
	 */
	public static final String URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id=WRN";

	/**
	 * Passed to DiskLruCache.openCache in downloadBitmap: 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	/**
	 * Used by both the ImageCache and the DiskLruCache. The map handler reads a frame back through
	 * the ImageCache right after downloadBitmap writes it through the DiskLruCache.
	 */
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "ImageFetcher";

	/**
	 * Static so onDestroy can cancel the latest run and close its dialog.
	 */
	private static Refresh refreshThread;
	private ImageView mapa;

	//ANIMACION
	//control del tiempo que tarda en cambiar de una imagen a otra
	private static final int TIEMPOANIM = 1000;

	/**
	 * Set by the play button and cleared by the animation thread when it ends, so a second press
	 * during playback starts no second thread.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * Filled on the refresh task's thread, read on the UI thread by the map handler and on the
	 * animation thread. onDestroy sets it to null, and doInBackground creates it again.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	public static ArrayList<String> listaURL;
	private static ImageCache mImageCache;

	//controlar densidad
	private static float density;

	private ImageButton ibtnPlay,ibtnSave,ibtnRefresh;

	/**
	 * np is the profile's "np" integer as text, used in the analytics label. hora is the "HH:mm"
	 * time of the frame on screen.
	 */
	private static String hora,np;

	private int width,height;
	/**
	 * True from onCreate until the first frame is drawn, when the map is shifted vertically once.
	 */
	private static boolean centrado;

	//movimiento de imagen mediante matriz
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at the start of a gesture. Each move rebuilds the matrix from it, so a drag
	 * or pinch is measured from where the gesture began and not added up event by event.
	 */
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the zoom scale is the current spacing
	 * divided by this.
	 */
	float oldDist = 1f;
	/**
	 * Vertical offset applied once to centre the first frame.
	 */
	private static float desplazamiento;

	private static int numhores;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_LIST = 1, DELETE_CACHE = 0;

	//preferencias
	static SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//FullScreen size
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarlandscape);

		//datos del usuario
		settings = getSharedPreferences("perfil", MODE_PRIVATE);

		// With no stored value the default 0 gives "0".
		np = String.valueOf(settings.getInt("np",0));
		//obtener densidad
		density = this.getResources().getDisplayMetrics().density;	

		centrado = true;

		// A new cache is built on each creation and replaces the static one used by the handler
		// and the download threads.
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		this.setTitle(this.getString(R.string.s_tituloMRPrairies));
		isShowingAnimation = false;		

		mapa = (ImageView)findViewById(R.id.mapa);
		ibtnPlay = (ImageButton)findViewById(R.id.btnPlay);
		ibtnSave = (ImageButton)findViewById(R.id.btnSave);
		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);

		hora = "";

		ibtnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation before the caches are cleared.
				MRPRAIRIESActivity.this.showDialog(DELETE_CACHE);
			}
		});

		ibtnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listaImagenes!=null){
					// Only one animation thread may run; a press during playback is ignored.
					if(!isShowingAnimation){
						isShowingAnimation = true;					
						mostrarAnimacion();
					}	
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		ibtnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label joins the profile number, so np 3 gives "Prairies3".
				EasyTracker.getTracker().trackEvent("Button Click", "MRPRAIRIES", "Prairies"+np,1);
				// When offline, no task starts and only an alert is shown.
				if(isOnline()){
					try {
						// An AsyncTask instance can execute only once, so each refresh creates a
						// new Refresh whatever the old one's state.
						if(refreshThread!=null){
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();						
						}else{
							refreshThread = new Refresh();
							refreshThread.execute();	

						}
					} catch (Exception e) {
						Log.i(LOG_TAG,"Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}else{
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});

		mapa.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;		

				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// Fingers 12 pixels apart or less leave the mode as it was, so the gesture
					// stays a drag; this also keeps the later division by oldDist away from tiny
					// values.
					oldDist = spacing(event);
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:	
					if (mode == DRAG) {
						// A release with no movement from the press point counts as a
						// tap and opens the regional radar list. There is no break, so it falls
						// through and mode is reset to NONE.
						if (event.getX() - start.x == 0 && event.getY() - start.y == 0)
							MRPRAIRIESActivity.this.showDialog(DIALOG_LIST);						
					}
				// Ends a zoom; with NONE, moves are ignored until a new first-finger press.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
					}else if (mode == ZOOM) {
						// pinch zooming
						float newDist = spacing(event);
						// Example: oldDist 100 and newDist 150 give scale 1.5, applied around the
						// midpoint saved when the second finger went down.
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							float scale = newDist / oldDist; // setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}							

				// Applied after every event, including those that left the matrix unchanged.
				view.setImageMatrix(matrix); // display the transformation on screen		
				return true; // indicate event was handled
			}

			// Euclidean distance between pointers 0 and 1; for example (0,0) and (30,40) give 50.
			// It is called only for events with two pointers.
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			/** Calculate the mid point of the first two fingers */
			private void midPoint(PointF point, MotionEvent event) {
				// For example (10,20) and (30,60) give the midpoint (20,40).
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
		// Runs the refresh listener at once, so frames load when the screen opens if a network is
		// available, and the start is tracked as a click.
		ibtnRefresh.performClick();
	}

	public void onDestroy(){
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The shared list is emptied and dropped; doInBackground creates a new one when the next
		// refresh runs.
		if(listaImagenes != null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the refresh task's thread and blocks until the page is read. Failures reach the UI
	 * through handler_error_captura: 0 for a non-200 status, 1 for read or connection errors.
	 */
	public void solicitarDirecciones(final int numhores){

		//Create a new ResponseHandler to handle the result of the request.
		//This ResponseHandler will load the list of URLs into a list

		ResponseHandler<String> responseHandler = new BasicResponseHandler(){
			// Overrides the base handler so the body is scanned line by line instead of being
			// returned as a string; it returns null, and the caller ignores execute's result.
			public String handleResponse(final HttpResponse response){
				final StatusLine status = response.getStatusLine();
				String result = null;

				if(status.getStatusCode() == HttpStatus.SC_OK){
					final HttpEntity entity = response.getEntity();
					try {
						// Each successful response starts a fresh list, so only addresses from
						// this page are kept.
						if (!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}
						listaImagenes = new ArrayList<Imagen>();					
						BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
						String line = null;
						try {
							while((line = reader.readLine()) != null) {
								if(line.contains(URI_Ultima_Imagen)) {
									// The line is cut from the prefix up to and including the next
									// "GIF", dropping surrounding markup; for example "<img
									// src=\"/data/…_RAIN_<stamp>.GIF\">" becomes
									// "/data/…_RAIN_<stamp>.GIF", and then the host is put in
									// front.
									line = line.substring(line.indexOf(URI_Ultima_Imagen),
											line.indexOf("GIF", line.indexOf(URI_Ultima_Imagen))+3);
									String direccion = URI_FORM_ADRESS + line;
									Boolean contiene = false;
									// A linear scan keeps only the first occurrence of an address,
									// so repeated addresses on the page are stored once in page
									// order.
									for(Imagen i : listaImagenes){
										if(i.getUrl().equals(direccion))
											contiene = true;										
									}									
									if(!contiene){
										listaImagenes.add(new Imagen(direccion));
									}	
								}else if(line.contains(URI_ANTERIORES)) {
									line = line.substring(line.indexOf(URI_ANTERIORES),
											line.indexOf("GIF", line.indexOf(URI_ANTERIORES))+3);
									String direccion = URI_FORM_ADRESS + line;
									Boolean contiene = false;
									for(Imagen i : listaImagenes){
										if(i.getUrl().equals(direccion))
											contiene = true;										
									}									
									if(!contiene){
										listaImagenes.add(new Imagen(direccion));
									}	
								}								
							}
							reader.close();
							if(!listaImagenes.isEmpty()){
								// The first collected address is dropped, so the list starts from
								// the second one found on the page.
								listaImagenes.remove(0);
							}
						} catch (IOException e) {
							// A read error part way through keeps the addresses gathered so far.
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						}

					} catch (IOException e) {					
						handler_error_captura.sendEmptyMessage(1);
						e.getStackTrace();
					}

				}else{
					Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
					handler_error_captura.sendEmptyMessage(0);
				}
				return result;
			}
		};
		try
		{		
			//Send the request and the ResponseHandler to a new HttpClient to execute.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
			httpclient.execute(httpMethod, responseHandler);
		}
		catch (final ClientProtocolException e)
		{
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		}
		catch (final IOException e)
		{					
			handler_error_captura.sendEmptyMessage(1);
			e.getStackTrace();
			Log.i(LOG_TAG, "Fallo con ioException");
			// After a connection error the shared list is dropped as well.
			if(listaImagenes != null && !listaImagenes.isEmpty()){
				listaImagenes.clear();
				listaImagenes = null;
			}
		} catch (Exception e) {
			handler_error_captura.sendEmptyMessage(1);
			e.getStackTrace();
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	/**
	 * Walks the list in order to put each frame into the disk cache before anything is shown. Any
	 * exception ends the walk and empties the whole list, so no partial set is animated.
	 */
	private void solicitarImagenes() {
		try {			
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}
		} catch (Exception e) {
			//borra todas las imagenes
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();

		}		
	}

	/**
	 * Looks for the frame in the disk cache and downloads it only when missing. If either source
	 * yields the frame, its date is parsed from the address. The returned flag is ignored by
	 * solicitarImagenes.
	 */
	private Boolean cogerFoto(Imagen img) {
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;

		//Cogemos imagen cache
		if (mImageCache != null){
			bitmap = mImageCache.getBitmapFromDiskCache(url);	
		}

		if (bitmap == null){
			f = downloadBitmap(getApplicationContext(), url);		
		}

		if (bitmap != null || f != null){
			//conseguir fecha de radar:
			img.setDate(getDateImagen(url));
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
		// The bitmap was decoded only to test that the frame exists; the map handler decodes it
		// again when it is shown.
		if(bitmap != null)
			bitmap.recycle();

		return capturada;
	}	


	/**
	 * Sends indices from size − 1 down to 0, one every TIEMPOANIM ms; for example 5 frames send 4,
	 * 3, 2, 1, 0 over about five seconds. The size is read once at the start. A frame missing from
	 * the caches is not waited for: the handler downloads it and posts its index again later.
	 */
	private void mostrarAnimacion(){
		new Thread() {
			public void run() {
				int numdirecciones = listaImagenes.size()-1;
				try{
					while (numdirecciones >= 0) {
						handler_actualiza_mapa.sendEmptyMessage(numdirecciones);
						numdirecciones--;
						try {
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				isShowingAnimation = false;
			}
		}.start();
	}

	/**
	 * Called from onPostExecute on the UI thread; it posts index 0 only when frames exist.
	 */
	private void mostrarUltimaImagen(){
		if(listaImagenes != null && !listaImagenes.isEmpty()){
			try {	
				handler_actualiza_mapa.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}		
	}	

	/**
	 * Called from cogerFoto and the map handler, each passing a full frame address.
	 */
	private Date getDateImagen(String direccion){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date;
		// The timestamp is cut from the first "20" to the character just before "GIF" and read as
		// UTC. For example, "..._2012_05_14_18_30.GIF" gives "2012_05_14_18_30". A parse failure
		// leaves the date null.
		direccion = direccion.substring(direccion.indexOf("20"), direccion.indexOf("GIF")-1);
		try {
			date = sdf.parse(direccion);
		} catch (ParseException e) {
			e.printStackTrace();
			date = null;
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
		return date;
	}


	/**
	 * No time zone is set, so the device's default zone is used. A date parsed as UTC therefore
	 * shows local time; for example 18:30 UTC shows 12:30 in a zone six hours behind.
	 */
	private String getHoraImagen(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);	
	}

	/**
	 * One scale is used for both axes, chosen by the view's longer side. For example, an 800×480
	 * view and a 580×480 image give 800/580 ≈ 1.379, so the height becomes about 662, taller than
	 * the view. On OutOfMemoryError the unscaled bitmap is returned.
	 */
	public Bitmap resize(final float density, final float width,
			final float height, Bitmap imagenmapa ) {
		final float scaleWidth;
		final float scaleHeight;
		// get the correct height
		if( width > height){
			scaleWidth = width / imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		}else{
			scaleHeight = height / imagenmapa.getHeight();
			scaleWidth = scaleHeight;
		}
		// create a matrix used to resize the image
		final Matrix matrixmapa = new Matrix();

		// resize the image
		matrixmapa.postScale(scaleWidth, scaleHeight);

		try { 			
			// recreate the new bitmaps
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(), 
					imagenmapa.getHeight(), matrixmapa, true);			
		} catch (final OutOfMemoryError out) {			
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagenmapa;
	}

	/**
	 * Opens the disk cache on each call and maps the address to a file path there. A cache hit
	 * returns that file without any network access; otherwise the body is copied byte by byte
	 * through 8192-byte buffers into the file. Returns null on failure.
	 */
	public File downloadBitmap(Context context, String urlString) {
		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);

		File cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
			return cacheFile;
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
						8192);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

				for (int b; (b = in.read()) != -1; ) {
					out.write(b);
				}
				return cacheFile;
			} catch(FileNotFoundException fnfe){
				Log.e(TAG, "Error in downloadBitmap - " + fnfe);
				fnfe.printStackTrace();
				handler_error_captura.sendEmptyMessage(1);
			} catch (final IOException e) {
				// A partial file would later be taken for a cached frame.
				cacheFile.delete();
				Log.e(TAG, "Error in downloadBitmap s- " + e);
			} finally {
				// The finally block runs before the try block's return hands back the file, so
				// closing the stream flushes the last buffered bytes first.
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

		return null;
	}	

	/**
	 * Created as a field while the activity is built on the main thread, so messages from the
	 * animation, refresh and download threads are handled there. msg.what is an index into the
	 * frame list. A frame is looked up in the memory cache, then the disk cache, and is downloaded
	 * only when both miss.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try{
				if(!listaImagenes.isEmpty()){
					Imagen imagen = listaImagenes.get(msg.what);
					String url =imagen.getUrl();	
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);

					if(imagenmapa == null){					
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);	
					}
					if(imagenmapa == null){	
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null){
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);
									// Keeping the frame in memory makes the repeated request for
									// this index a memory hit.
									if (imagenmapa != null)
										mImageCache.addBitmapToCache(url, imagenmapa);	//guardar imagen en memcache					
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}				
					if(imagenmapa != null){
						width = mapa.getWidth();
						height = mapa.getHeight();
						try {
							// Scaled to the view's current size, which is read on every frame.
							imagenmapa = resize(density, width, height, imagenmapa);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");	
							oom.getStackTrace();
						}

						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							// The title becomes "HH:mm - " followed by the screen title.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());	
							setTitle(hora + " - " + getString(R.string.s_tituloMRPrairies));							
							mapa.setImageBitmap(imagenmapa);
							if (centrado) {
								RelativeLayout rl = (RelativeLayout) findViewById(R.id.RlayoutImagen1);
								// Example: a layout 480 high and a bitmap 662 high give (480 −
								// 662) / 2 = −91, moving the map up to centre it. The shift joins
								// any pan already in the matrix.
								MRPRAIRIESActivity.desplazamiento = (rl.getHeight() - imagenmapa.getHeight()) / 2f;
								matrix.postTranslate(0, desplazamiento);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}
						}
					}
				}	
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Background threads post here because a Toast must be shown from a thread with a Looper. what
	 * 0 means the page gave no frames, and 1 means the frames could not be fetched.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(),getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * One instance per refresh. Its dialog is created in the constructor on the UI thread, and
	 * onDestroy dismisses it if the activity closes during a run.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;

		public Refresh() {
			dialog = new ProgressDialog(MRPRAIRIESActivity.this);
		}

		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// The back key can close the dialog, but a touch outside it cannot.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(final String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				// The list is null after onDestroy or a failed fetch.
				if (listaImagenes == null)
					listaImagenes = new ArrayList<Imagen>();

				//vaciar lista de imagenes
				if (!listaImagenes.isEmpty())
					listaImagenes.clear();
				// The addresses must be collected before the frames can be downloaded.
				MRPRAIRIESActivity.this.solicitarDirecciones(numhores);

				MRPRAIRIESActivity.this.solicitarImagenes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Runs on the UI thread after the background work; AsyncTask skips it when the task
			// was cancelled.
			dialog.dismiss();
			mostrarUltimaImagen();
		}	
	}	

	/**
	 * True when an active network exists and is connected or still connecting, so a request can
	 * still fail afterwards. Without an active network the result is null and false is returned.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DELETE_CACHE:
			builder.setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,
						int whichButton) {
					if (mImageCache != null) {
						// Clears the image caches only; the frame list stays as it is.
						mImageCache.clearCaches();
						Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.s_alert_dialog_cancel,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,
						int whichButton) {
					/* User clicked Cancel */
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_LIST:
			builder
			.setTitle(R.string.s_title_dialog_regPrairies)
			.setItems(R.array.select_dialog_regPrairies,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent lanzador = new Intent(getApplicationContext(),
							DopPraiActivity.class);
					// Items 1 to 9 open the detail activity with a station code, the "PRECIP" type
					// and the place name; item 0 has no case and starts nothing.
					switch (which) {				
					case 1:				
						lanzador.putExtra("doppler","WWW");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloSpirit_River));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 2:				
						lanzador.putExtra("doppler","WHK");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloCarvel));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 3:				
						lanzador.putExtra("doppler","XSM");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloStrathmore));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 4:				
						lanzador.putExtra("doppler","XBU");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloSchuler));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 5:
						lanzador.putExtra("doppler","WHN");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloJimmy_Lake));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 6:
						lanzador.putExtra("doppler","XRA");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloRadisson));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 7:
						lanzador.putExtra("doppler","XBE");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloBethune));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 8:
						lanzador.putExtra("doppler","XFW");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloFoxwarren));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					case 9:
						lanzador.putExtra("doppler","XWL");
						lanzador.putExtra("typeradar", "PRECIP");
						lanzador.putExtra("lugar", getString(R.string.s_tituloWoodlands));
						MRPRAIRIESActivity.this.startActivity(lanzador);
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}

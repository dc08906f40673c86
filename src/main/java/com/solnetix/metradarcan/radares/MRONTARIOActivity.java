/*
 * Downloads a regional precipitation radar loop, caches its frames on disk and in memory, and
 * shows them in an image the user can drag and pinch-zoom. On creation a simulated refresh click
 * starts Refresh, an AsyncTask that scrapes frame paths from the index page into the static
 * listaImagenes, downloads each frame into the disk cache, then asks for frame 0.
 * handler_actualiza_mapa draws a frame by list index from the memory or disk cache, or downloads
 * it on a worker thread and asks again. The play button posts indices from the last down to 0, one
 * second apart, from its own thread. The static list and cache are shared by the UI thread, the
 * AsyncTask and these worker threads; a tap on the map opens a list that starts DopOntActivity for
 * a single radar.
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
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MRONTARIOActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();

	/**
	 * Static and rebuilt in every onCreate; the download thread in handler_actualiza_mapa reads
	 * and fills it from outside the UI thread.
	 */
	private static ImageCache mImageCache;
	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes, the size limit passed to DiskLruCache.openCache in
	 * downloadBitmap.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;	
	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * Tag for the download log lines; other log lines use LOG_TAG.
	 */
	private static final String TAG = "ImageFetcher";
	
	public static final String URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id=ONT";

	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";


	/**
	 * Touch modes kept in mode: NONE between gestures, DRAG after one finger goes down, ZOOM after
	 * a second finger lands far enough from the first.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DELETE_CACHE = 0;
	private static final int DIALOG_LIST = 1;

	/**
	 * Milliseconds that the animation thread sleeps between frames.
	 */
	private static final int TIEMPOANIM = 1000;
	private static float density;

	/**
	 * msg.what is an index into listaImagenes. The frame is looked up first in the memory cache,
	 * then in the disk cache, and downloaded only if both miss.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		public void handleMessage(Message msg) {
			// mostrar imagen
			try {
				if (!listaImagenes.isEmpty()) {

					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					Bitmap imagenmapa;

					imagenmapa = mImageCache.getBitmapFromMemCache(url);

					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}

					if (imagenmapa == null) {
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						// The worker writes the file through downloadBitmap, decodes it from the
						// disk cache and adds it to the memory cache. It posts the index back only
						// when a bitmap was decoded, so a failed download does not retry
						// endlessly.
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null) {
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);
									if (imagenmapa!=null) {
										mImageCache.addBitmapToCache(url, imagenmapa);
									}
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}

					// After a cache miss imagenmapa is still null here, so nothing is drawn until
					// the worker posts the index again.
					if (imagenmapa != null){
						// The current ImageView size is the target that resize scales the frame
						// to.
						width = mapa.getWidth();
						height = mapa.getHeight();

						try {
							// resize catches its own OutOfMemoryError and returns the unscaled
							// bitmap, so imagenmapa stays non-null in that case.
							imagenmapa = resize(density, width, height,
									imagenmapa);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							// The date was parsed as UTC, and getHoraImagen formats it in the
							// device's default zone, so the title shows local time.
							hora = getHoraImagen(listaImagenes.get(msg.what)
									.getDate());  
							setTitle(hora + " - "
									+ getString(R.string.s_tituloMROntario));
							mapa.setImageBitmap(imagenmapa);

							// centrado is set to true only in onCreate, so this offset is applied
							// once, to the first frame drawn. For a layout 800 px tall and a
							// bitmap 600 px tall, the matrix moves down by (800 - 600) / 2 = 100.
							if (centrado) {
								RelativeLayout rl = (RelativeLayout) findViewById(R.id.RlayoutImagen1);

								desplazamiento = ((float) rl.getHeight() - imagenmapa
										.getHeight()) / 2;

								matrix.postTranslate(0, desplazamiento);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}
						}	
					}
				}
			} catch (IndexOutOfBoundsException e) {				
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}catch(Exception e){				
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the UI thread, so background code can post here to show a toast. Code 0 is sent for
	 * a non-200 page status and code 1 for read or download failures; both show the same message.
	 */
	private final Handler handler_error_captura = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles),
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles),
						Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Path prefixes that the page scan looks for; each matching line yields one frame URL.
	 */
	private static final String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_ONT/COMPOSITE_ONT_PRECIP_SNOW_";
	private static final String URI_Ultima_Imagen = "/data/radar/detailed/temp_image/COMPOSITE_ONT/COMPOSITE_ONT_PRECIP_RAIN_";
	
	public static ArrayList<String> listaURL;

	/**
	 * Static and shared by all threads; several methods replace it, clear it or set it to null, so
	 * readers check for null or catch the exceptions.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();

	/**
	 * Static fields reset in onCreate and written by handlers, so they hold the latest state
	 * across instances.
	 */
	private static boolean centrado;
	private static float desplazamiento;
	public static boolean isShowingAnimation = false;
	private static String hora;
	private static int numhores;
	static SharedPreferences settings;
	private ImageView mapa;
	private ImageButton ibtnPlay;
	private ImageButton ibtnSave;
	private ImageButton ibtnRefresh;
	private int width;
	private int height;
	/**
	 * matrix is the transform shown on the map. savedMatrix is a copy taken when a gesture starts,
	 * so each move is computed from the start and not added to the last move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	// Remember some things for zooming
	PointF start = new PointF();
	/**
	 * mid is the pivot for pinch scaling, and oldDist is the finger distance when the pinch began.
	 */
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;

	/**
	 * Profile number read from preferences and added to the analytics label of each refresh.
	 */
	private static String np;
	/**
	 * Static, so onDestroy can cancel the running task and close its dialog.
	 */
	private static Refresh refreshThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Full screen leaves the radar image as much room as the screen gives.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.radarlandscape);

		// The "perfil" preferences give np; it falls back to 0 when the key is absent.
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		// Reset so the first frame this instance draws is centered vertically.
		centrado = true;

		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		setTitle(getString(R.string.s_tituloMROntario));
		isShowingAnimation = false;

		mapa = (ImageView) findViewById(R.id.mapa);
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		ibtnSave = (ImageButton) findViewById(R.id.btnSave);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		hora = "";

		ibtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DELETE_CACHE);
			}
		});

		// A second press while the animation runs does nothing; the animation thread clears
		// isShowingAnimation when it ends.
		ibtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		// Each press logs an analytics event, checks connectivity and starts a new Refresh. An
		// AsyncTask runs only once, so a new instance is needed for every run.
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				EasyTracker.getTracker().trackEvent("Button Click", "MRONTARIO",
						"Ontario" + np, 1);
				if (isOnline()) {
					try {						
						if (refreshThread != null) {
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						} else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				} else {
					AlertDialogs.alertDialogs(view.getContext(),
							getString(R.string.s_alerta_informacion),
							getString(R.string.s_alerta_conexion));
				}
			}
		});

		mapa.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// ACTION_MASK removes the pointer-index bits, so events for a second finger match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A 12 px minimum keeps a pinch from starting with nearly touching fingers,
					// where the tiny oldDist would make newDist / oldDist jump.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y); // x - x0,
						// / y-y0 - difference
						// to original position
					} else if (mode == ZOOM) {
						float newDist = spacing(event);

						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Fingers that start 100 px apart and move to 150 px give a scale of
							// 1.5 around mid.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
							// we are zooming using a scale scale relative to
							// absolute middle point
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// A single finger released with no movement counts as a tap and
					// opens the radar list; this then falls through to reset the mode.
					if (mode == DRAG && (event.getX() - start.x)==0 && (event.getY() - start.y)==0) {
						showDialog(DIALOG_LIST);

					}
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				}

				// The matrix is applied after every event, including the moves, so the view
				// follows the finger.
				view.setImageMatrix(matrix);
				return true; // indicate event was handled
			}

			// Straight-line distance between the first two pointers; for points (0,0) and (3,4) it
			// returns 5. It is called only after a second pointer is down.
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			// Midpoint of the first two pointers; (0,0) and (4,2) give (2,1).
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

		});
		// The first load goes through the refresh button, so it also logs the analytics event and
		// checks connectivity.
		ibtnRefresh.performClick();
	}

	/**
	 * listaImagenes is static, so it is cleared and set to null here; the next Refresh makes a new
	 * list in doInBackground.
	 */
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}

		if (listaImagenes != null) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground scrapes and
	 * downloads off it, and onPostExecute closes the dialog and shows frame 0.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * Made when the task is constructed on the UI thread; onDestroy dismisses it through
		 * refreshThread.
		 */
		ProgressDialog dialog = new ProgressDialog(
				MRONTARIOActivity.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// The back key can close the dialog, but no listener here links that to cancelling
				// the task.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);

				dialog.show();

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				// The list is null after onDestroy or after a failed page request.
				if (listaImagenes == null) {
					listaImagenes = new ArrayList<Imagen>();
				}

				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}

				// The addresses must come first, because solicitarImagenes walks the list that
				// this call builds.
				solicitarDirecciones(numhores);
				solicitarImagenes();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			mostrarUltimaImagen();
		}
	}

	// localiza las direcciones con las horas y genera el correspondiente objeto
	// imagen
	public void solicitarDirecciones(int numhores) {

		// On status 200 the page is read line by line into a new list; any other status posts code
		// 0 and leaves the list as it was.
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {
			public String handleResponse(HttpResponse response) {
				HttpEntity respEntity = null;
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					respEntity = response.getEntity();

					// Leer
					BufferedReader br;
					try {
						
						// The static list is replaced with a new, empty one before the scan, not
						// cleared in place.
						if (!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}
												
						listaImagenes = new ArrayList<Imagen>();

						br = new BufferedReader(new InputStreamReader(
								respEntity.getContent()));
						String linea;
						try {
							while ((linea = br.readLine()) != null) {
								// Given a prefix at index 10 and the next "GIF" at index 60,
								// substring(10, 63) keeps the path through its extension; the host
								// is then put in front of it.
								if (linea.contains(URI_Ultima_Imagen)) {
									// Cuts from the path prefix to the end of the first "GIF"
									// after it.
									String temp = linea.substring(linea
											.indexOf(URI_Ultima_Imagen), linea
											.indexOf("GIF", linea.indexOf(URI_Ultima_Imagen)) + 3);
									temp = URI_FORM_ADRESS + temp;									
									
									// A linear scan skips URLs the page repeats, so each frame is
									// listed once.
									Boolean contiene = false;
									for (Imagen i: listaImagenes){
										if (i.getUrl().equals(temp)){
											contiene = true;
										}
									}
									
									if (!contiene){										
										listaImagenes.add(new Imagen(temp));
									}
								}else if (linea.contains(URI_ANTERIORES)){
									String temp = linea.substring(linea
											.indexOf(URI_ANTERIORES), linea
											.indexOf("GIF", linea.indexOf(URI_ANTERIORES)) + 3);
									temp = URI_FORM_ADRESS + temp;									
									
									Boolean contiene = false;
									for (Imagen i: listaImagenes){
										if (i.getUrl().equals(temp)){
											contiene = true;
										}
									}
									
									if (!contiene){										
										listaImagenes.add(new Imagen(temp));
									}
									
								}
							}

							br.close();
							if (!listaImagenes.isEmpty()) {
								// The first URL collected is dropped, so the list holds every
								// unique match after the first.
								listaImagenes.remove(0);
							}

						} catch (IOException e) {
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						}
					} catch (IOException e) {
						handler_error_captura.sendEmptyMessage(1);
						e.getStackTrace();
					}
				} else {
					// Unexpected response status code
					Log.i(LOG_TAG,
							"Fallo al capturar web, status != 200");
					handler_error_captura.sendEmptyMessage(0);

				}

				// The return value is ignored; the result is the filled listaImagenes.
				return null;

			}
		};
		DefaultHttpClient httpclient;
		try {
			httpclient = new DefaultHttpClient();

			// execute blocks until the page is read, which is why this method runs inside
			// doInBackground.
			HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);

			httpclient.execute(httpMethod, responseHandler);

		} catch (org.apache.http.client.ClientProtocolException e) {
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} catch (java.io.IOException e) {
			e.getStackTrace();
			Log.i(LOG_TAG, "Fallo con ioException");
			if (listaImagenes != null || !listaImagenes.isEmpty()) {
				listaImagenes.clear();
				listaImagenes = null;
			}
		}catch (Exception e){
			handler_error_captura.sendEmptyMessage(1);
			e.getStackTrace();
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	// toma todos los objetos imagenes de la lista y va recuperando los bitmap de
	// cada objeto
	private void solicitarImagenes() {
		try {
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}

		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	// toma el objeto imagen, encuentra la URL y con ella recoge el bitmap
	private Boolean cogerFoto(Imagen img) {
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;

		Boolean capturada = false;
		
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}

		if (bitmap==null){
			f = downloadBitmap(getApplicationContext(), url);
		}
		// Si se ha recogido la imagen se almacena en cache y se le añade la fecha al objeto imagen
		if (bitmap != null || f!=null ) {
			img.setDate(getDateImagen(url));
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}

		if (bitmap!=null){
			bitmap.recycle();
		}

		return capturada;
	}

	/**
	 * For 5 frames the thread posts 4, 3, 2, 1, 0, about one second apart, so the loop ends on
	 * frame 0, the frame shown after a refresh. If the list is null, size() throws, the outer
	 * catch takes it, and the flag is cleared.
	 */
	private void mostrarAnimacion() {
		new Thread() {
			public void run() {
				int numdirecciones = listaImagenes.size() - 1;
				int cont = numdirecciones;
				try {
					while (cont >= 0) {
						handler_actualiza_mapa.sendEmptyMessage(cont);
						cont--;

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
	 * Posts index 0, the first frame in the scraped list; the handler downloads it if it is not
	 * cached.
	 */
	private void mostrarUltimaImagen() {
		// mostramos la ultima imagen obtenida
		if (listaImagenes != null) {
			try {

				handler_actualiza_mapa.sendEmptyMessage(0);

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}

		}

	}

	private Date getDateImagen(String direccion) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		// The timestamp is read as UTC, so the Date marks the frame's exact moment in time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = direccion.substring(direccion.indexOf("20"),
				direccion.indexOf("GIF") - 1);
		Date date = null;

		// The path is cut from the first "20" up to the character before "GIF", so it must hold a
		// stamp like 2012_05_14_18_30 followed by one separator; any other shape throws or leaves
		// the date null.
		try {
			date = sdf.parse(str);

		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}

		return date;
	}

	/**
	 * Formats in the device's default zone; 18:30 UTC shows as 14:30 on a device set to UTC-4.
	 */
	private String getHoraImagen(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * Scales uniformly by the larger view dimension. For a 1280x720 view and a 580x480 bitmap the
	 * ratio is 1280 / 580, about 2.21, giving about 1280x1059. On an OutOfMemoryError or other
	 * exception the input bitmap is returned unchanged.
	 */
	public Bitmap resize(float density, float newWidth, float newHeight,
			Bitmap imagenmapa) {
		float wRatio, hRatio;

		if (newWidth > newHeight) {
			wRatio = hRatio = (newWidth / imagenmapa.getWidth());
		} else {
			wRatio = hRatio = (newHeight / imagenmapa.getHeight());
		}

		Matrix matrixmapa = new Matrix();

		matrixmapa.postScale(wRatio, hRatio);

		try {
			// "RECREATE" THE NEW BITMAP
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa,
					true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

		return imagenmapa;
	}
	
	/**
	 * Maps the URL to a file in the disk cache. If the cache already has that key, the file is
	 * returned with no network use; otherwise the response is written into it. It returns null
	 * when the download fails.
	 */
	public File downloadBitmap(Context context, String urlString){

		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE );

		
	    File cacheFile = new File(cache.createFilePath(urlString));	    
	    if(cache.containsKey(urlString))
	    {
	        Log.d(TAG, "downloadBitmap - found in http cache - " + urlString );
	    }
	    else
	    {
	        Log.d( TAG, "downloadBitmap - downloading - " + urlString );
	        HttpURLConnection urlConnection = null;
	        BufferedOutputStream out = null;
	        
	        try {
	             final URL url = new URL(urlString);
	             urlConnection = (HttpURLConnection) url.openConnection();
	             
	             // Both sides use 8192-byte buffers, so copying one byte at a time does not mean
	             // one system call per byte.
	             final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
	             out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

	             int value;
	             while ((value = in.read()) != -1)
	             {
	                 out.write(value);
	             }
	         }
	         catch (FileNotFoundException fnfe)
	         {
	             // HttpURLConnection reports a 404 as FileNotFoundException; this path posts code
	             // 1 so the user sees a toast.
	             Log.e(TAG, "Error in downloadBitmap - " + fnfe );
	             fnfe.printStackTrace();
	             handler_error_captura.sendEmptyMessage(1);
	             cacheFile = null;
	         }	
	         catch ( final IOException e)
	         {
	             // A partial file would later be taken for a cached frame.
	             cacheFile.delete();
	             Log.e(TAG, "Error in downloadBitmap s- " + e);
	             cacheFile = null;
	         }  
	         finally
	         {
	             if(urlConnection != null)
	             {
	                 urlConnection.disconnect();                
	             }
	             if(out != null)
	             {
	                 try
	                 {
	                     out.close();           
	                 }
	                 catch (final IOException e)
	                 {
	                     Log.e(TAG, "Error in downloadBitmap t- " + e);
	                 }
	             }
	         } 
	    }		
		return cacheFile;
	}

	/**
	 * True only when an active network exists and is connected or connecting; with no active
	 * network, getActiveNetworkInfo returns null and the result is false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Activity calls this once per id through showDialog and reuses the dialog it returns on later
	 * calls.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The Imagen list keeps its URLs, so the frames are downloaded
									// again the next time they are shown.
									if (mImageCache != null) {
										mImageCache.clearCaches();
										Toast.makeText(getApplicationContext(),
												R.string.s_alert_dialog_deletedCache,
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(R.string.s_alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									/* User clicked Cancel */
								}
							}).create();
			break;

		case DIALOG_LIST:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.s_title_dialog_regOntario)
					.setItems(R.array.select_dialog_regOntario,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									Intent intent = new Intent(
											getApplicationContext(),
											DopOntActivity.class);

									// Items 1 to 10 each open DopOntActivity with a radar code,
									// the PRECIP type and a title. Item 0 matches no case and
									// starts nothing.
									switch (which) {
									case 1:
										intent.putExtra("doppler", "XDR");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloDryden));
										startActivity(intent);
										break;

									case 2:
										intent.putExtra("doppler", "XNI");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloSuperior_West));
										startActivity(intent);
										break;

									case 3:
										intent.putExtra("doppler", "WGJ");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloMontreal_River));
										startActivity(intent);
										break;

									case 4:
										intent.putExtra("doppler", "XTI");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloNortheast_Ontario));
										startActivity(intent);
										break;

									case 5:
										intent.putExtra("doppler", "WBI");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloBritt));
										startActivity(intent);
										break;

									case 6:
										intent.putExtra("doppler", "XLA");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloLandrienne));
										startActivity(intent);
										break;

									case 7:
										intent.putExtra("doppler", "WSO");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloExeter));
										startActivity(intent);
										break;

									case 8:
										intent.putExtra("doppler", "WKR");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloKing_City));
										startActivity(intent);
										break;

									case 9:
										intent.putExtra("doppler", "XFT");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloFranktown));
										startActivity(intent);
										break;

									case 10:
										intent.putExtra("doppler", "WMN");
										intent.putExtra("typeradar", "PRECIP");
										intent.putExtra("lugar",
												getString(R.string.s_tituloMcGill));
										startActivity(intent);
										break;

									
									}
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

}

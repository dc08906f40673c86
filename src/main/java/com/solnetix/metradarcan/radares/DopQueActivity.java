/*
 * Shows a looping weather-radar image for one station, whose code, radar type and place name
 * arrive as intent extras and are built into page and image URL fragments in onCreate. A Refresh
 * task fetches the station's HTML page, pulls each distinct frame path out of it into the static
 * listaImagenes, and downloads every frame into a disk cache. handler_actualiza_mapa then puts
 * frame N (its message what) on screen, scaled to the view's height, with the frame's hour in the
 * title. The Play button walks the indices from last to 0 on a timer thread, and touch gestures
 * pan and pinch-zoom the map through one shared Matrix. A star button adds or removes a SQLite
 * favourites row keyed by the page title.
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
import android.util.DisplayMetrics;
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

public class DopQueActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Maximum size passed to DiskLruCache.openCache: 1024 * 1024 * 10 = 10,485,760 bytes.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;// 10Mb

	/**
	 * Static, so it is shared by every instance; onCreate replaces it each time, and the map
	 * handler looks in its memory cache first, then its disk cache.
	 */
	private static ImageCache mImageCache;

	/**
	 * Kept so that onDestroy can cancel the running task and close its progress dialog.
	 */
	private static Refresh refreshThread;
	/**
	 * Guards Play against starting a second animation thread; the thread sets it back to false
	 * when it ends, and onCreate resets it.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * Frames in the order they were found on the page. Refresh refills it, onDestroy and an IO
	 * failure can set it to null, and a frame's index here is the message what sent to
	 * handler_actualiza_mapa.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();

	/**
	 * Prefix of every frame URL; the path scraped from the page is appended after "base=".
	 */
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca/radar/image.php?base=";

	private static int numhores = 3;

	// Variables para el titulo
	private static String doppler = null;
	private static String typeradar = null;
	private static String lugar = null;
	/**
	 * HH:mm of the frame on screen, put before the place name in the title.
	 */
	private static String hora;

	// Para los favoritos
	private static String pagina;
	private static String activity;

	// Variables para las capas extras
	private static String URI_ROADS = null;
	/**
	 * Each overlay begins with "&overlays[]=", so downloadBitmap can append them to a frame URL as
	 * extra query parameters; they are rebuilt from the station code in onCreate.
	 */
	private static String URI_CIRCLE = null;
	private static String URI_DEF_CITIES = null;
	private static String URI_MORE_CITIES = null;
	private static String URI_RIVERS = null;
	private static String URI_ROAD_LABELS = null;
	/**
	 * Station page that solicitarDirecciones downloads and scans for frame paths.
	 */
	private static String URI_ABSOLUTE;
	/**
	 * URI_Ultima_Imagen is this same rain path with "image.php?base=" in front, so any line that
	 * contains it also contains this prefix; the parser relies on that.
	 */
	private static String URI_ANTERIORES;
	private static String URI_ANTERIORES_SNOW;
	private static String URI_Ultima_Imagen;

	private static final int DELETE_CACHE = 0;
	/**
	 * Set true in onCreate so that only the first completed refresh shifts the map sideways.
	 */
	private static boolean centrado = false;
	// Temporizador animacion
	private static final int TIEMPOANIM = 1000;

	public static ArrayList<String> listaURL;

	static Rect bordes;
	private static int widthDevice;
	private static float density;

	static SharedPreferences settings;
	/**
	 * Profile value "np" as text (0 when unset), appended to the tracked refresh event label.
	 */
	private static String np;

	private ImageView mapa;
	private ImageButton ibtnPlay, btnFavorito, ibtnRefresh;

	private int width;
	private int height;

	// Sin gesto
	static final int NONE = 0;
	// DRAG
	static final int DRAG = 1;
	// ZOOM
	static final int ZOOM = 2;
	/**
	 * DRAG on the first finger down, ZOOM when a second finger lands more than 12 px away, NONE on
	 * any finger up.
	 */
	int mode = NONE;

	/**
	 * Transform applied to the map. savedMatrix is a snapshot taken when a gesture starts, so each
	 * move is computed again from it instead of piling up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	PointF start = new PointF();
	PointF mid = new PointF();

	/**
	 * Finger distance when the zoom began; a move to a new distance gives scale newDist / oldDist,
	 * e.g. 100 px to 150 px zooms by 1.5.
	 */
	float oldDist = 1f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// doppler is dereferenced at once by toLowerCase below, so the extras must be present and
		// carry it.
		doppler = (String) getIntent().getExtras().get("doppler");
		typeradar = (String) getIntent().getExtras().get("typeradar");
		lugar = getIntent().getExtras().getString("lugar");

		// The roads layer keeps the station code as given, while the other layers lowercase it.
		URI_ROADS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads/"
				+ doppler + "_roads.gif";
		URI_CIRCLE = "&overlays[]=/cacheable/images/radar/layers_detailed/radar_circle/radar_circle.gif";
		URI_DEF_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/default_cities/"
				+ doppler.toLowerCase() + "_towns.gif";
		URI_MORE_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/additional_cities/"
				+ doppler.toLowerCase() + "_towns.gif";
		URI_RIVERS = "&overlays[]=/cacheable/images/radar/layers_detailed/rivers/"
				+ doppler.toLowerCase() + "_rivers.gif";
		URI_ROAD_LABELS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads_labels/"
				+ doppler.toLowerCase() + "_labs.gif";
		URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id="
				+ doppler;
		URI_ANTERIORES = "/data/radar/detailed/temp_image/" + doppler + "/"
				+ doppler + "_" + typeradar + "_RAIN_";
		URI_ANTERIORES_SNOW = "/data/radar/detailed/temp_image/" + doppler
				+ "/" + doppler + "_" + typeradar + "_SNOW_";
		URI_Ultima_Imagen = "image.php?base=/data/radar/detailed/temp_image/"
				+ doppler + "/" + doppler + "_" + typeradar + "_RAIN_";

		// Set before setContentView so the layout is inflated into a fullscreen window.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarque);
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		centrado = true;

		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setTitle(lugar);
		isShowingAnimation = false;

		mapa = (ImageView) findViewById(R.id.mapa);
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		hora = "";
		// E.g. lugar "Foo" gives "Radar Foo", the value matched in the Favoritos table.
		pagina = "Radar " + lugar;
		activity = "com.solnetix.metradarcan.radares.DopQueActivity";

		// The star starts out showing whether a favourites row for this page already exists.
		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (checkFavoritos()) {
					// existe
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {
					// no existe
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});

		// Logs a tracking event, then, if a network is up, starts a new Refresh task and stores it
		// in refreshThread; with no network it only shows an alert.
		ibtnRefresh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click",
						"Refresh_Que", lugar.toString() + " " + np, 1);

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
					AlertDialogs.alertDialogs(v.getContext(),
							getString(R.string.s_alerta_informacion),
							getString(R.string.s_alerta_conexion));
				}
			}
		});

		ibtnPlay.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (listaImagenes != null) {
					// A second click while frames are playing does nothing.
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.d(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		mapa.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View pv, MotionEvent event) {
				ImageView view = (ImageView) pv;

				// Masking strips the pointer index, so the second finger's down and up events
				// match the POINTER cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Fingers closer than 12 px are ignored, because a tiny starting distance
					// would turn small moves into huge scale factors.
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
						// Translates the saved snapshot by the total movement since ACTION_DOWN,
						// not by the step since the last move.
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				// Returning true consumes the event, which the view needs in order to keep
				// receiving the MOVE and UP events after DOWN.
				view.setImageMatrix(matrix);
				return true;
			}

			// Distance between pointers 0 and 1, e.g. (0,0) and (3,4) give 5; it is only called
			// once a second pointer is down.
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			// Zoom pivot: the average of the two finger positions, e.g. (0,0) and (100,40) give
			// (50,20).
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});

		// The first load at startup goes through the same path as a user tap on Refresh.
		ibtnRefresh.performClick();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}

		// doInBackground makes a new list when it finds null here.
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs the page scrape and the downloads off the UI thread; the progress dialog it owns is
	 * shown before the work and dismissed in onPostExecute or by onDestroy.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog = new ProgressDialog(DopQueActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// Back closes the dialog, but touches outside it do not.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				if (listaImagenes == null) {
					listaImagenes = new ArrayList<Imagen>();
				}
				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}

				solicitarDirecciones(numhores);

				solicitarImagenes();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {

			dialog.dismiss();

			if (centrado) {
				// Integer division: a 480 px wide view moves 96 px to the left.
				matrix.postTranslate(-mapa.getWidth() / 5, 0);
				mapa.setImageMatrix(matrix);
				centrado = false;
			}

			// Shows index 0, the same frame the animation ends on.
			mostrarUltimaImagen();
		}
	}

	public void solicitarDirecciones(int numhores) {

		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {

			// Runs on the calling background thread. Errors are reported through
			// handler_error_captura, which posts its toasts on the UI thread.
			public String handleResponse(HttpResponse response) {

				StatusLine s = response.getStatusLine();
				String url = null;
				// Any status other than 200 shows the "no images" toast (what 0).
				if (s.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					try {
						if (!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}

						listaImagenes = new ArrayList<Imagen>();

						BufferedReader reader = new BufferedReader(
								new InputStreamReader(entity.getContent()));
						String linea;
						try {
							// Only the first frame path on each line is taken.
							while ((linea = reader.readLine()) != null) {
								if (linea.contains(URI_Ultima_Imagen)
										|| linea.contains(URI_ANTERIORES)
										|| linea.contains(URI_ANTERIORES_SNOW)) {
									String direccion = null;

									if (linea.contains(URI_ANTERIORES)
											|| linea.contains(URI_Ultima_Imagen)) {
										// Because the "latest" path contains the rain prefix,
										// indexOf(URI_ANTERIORES) finds the start in both cases;
										// the end is the first "GIF" after it plus 3, so the
										// extension is kept.
										direccion = linea.substring(linea
												.indexOf(URI_ANTERIORES), linea
												.indexOf("GIF", linea.indexOf(URI_ANTERIORES)) + 3);
									} else {

										direccion = linea.substring(linea
												.indexOf(URI_ANTERIORES_SNOW),
												linea.indexOf("GIF", linea.indexOf(URI_ANTERIORES_SNOW)) + 3);
									}

									direccion = URI_FORM_ADRESS + direccion;

									// comprobar si contiene la direccion
									Boolean contiene = false;
									// Deduplicates by exact URL, so a path listed twice on the
									// page becomes one frame.
									for (Imagen i : listaImagenes) {
										if (i.getUrl().equals(direccion)) {
											contiene = true;
										}
									}

									if (!contiene) {
										// Añadir las direcciones a la lista
										listaImagenes.add(new Imagen(direccion));
									}
								}
							}

							if (listaImagenes.isEmpty()) {
								handler_error_captura.sendEmptyMessage(0);
							}
							reader.close();

							if (!listaImagenes.isEmpty()) {
								// Se descarta la primera direccion de la lista
								listaImagenes.remove(0);
							}

							return url;
						} catch (IOException e) {
							// A read failure shows the "not available" toast (what 1).
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						}
					} catch (IOException e) {
						handler_error_captura.sendEmptyMessage(1);
						e.getStackTrace();
					}
				} else {
					Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
					handler_error_captura.sendEmptyMessage(0);
				}
				return url;
			}
		};

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
			// The response handler fills listaImagenes as a side effect; the string it returns is
			// not used here.
			client.execute(httpMethod, responseHandler);
		} catch (ClientProtocolException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} catch (IOException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con ioException");
			if (listaImagenes != null && !listaImagenes.isEmpty()) {
				listaImagenes.clear();
				listaImagenes = null;
			}
			e.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	/**
	 * Downloads the frames in list order; an exception clears the list, so no frame is shown
	 * afterwards.
	 */
	private void solicitarImagenes() {
		try {
			for (Imagen i : listaImagenes) {
				cogerFoto(i);
			}
		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	// Debe llegar la url absoluta
	private Boolean cogerFoto(Imagen img) {

		Bitmap resultBitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;

		// First check the disk cache...
		if (mImageCache != null) {
			resultBitmap = mImageCache.getBitmapFromDiskCache(url);
		}

		if (resultBitmap == null) {
			// Descargar usando http cache
			f = downloadBitmap(getApplicationContext(), url);

		}

		if (resultBitmap != null || f != null) {

			img.setDate(getDateImagen(url));
			// The same object is written back at its own position, now carrying its date.
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}

		if (resultBitmap != null) {
			// The bitmap was loaded only to prove the frame is cached; display loads it again
			// through the handler.
			resultBitmap.recycle();
		}

		return capturada;
	}

	/**
	 * A plain thread posts indices to the UI handler one second apart; e.g. 4 frames post 3, 2, 1,
	 * 0 over about 4 s.
	 */
	private void mostrarAnimacion() {
		Thread hilo = new Thread() {
			@Override
			public void run() {
				// The size is read once; a null list throws here, and the catch resets the flag.
				int numdirecciones = listaImagenes.size() - 1;
				try {
					for (int i = numdirecciones; i >= 0; i--) {
						handler_actualiza_mapa.sendEmptyMessage(i);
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
					// Asegurarse que vuelve a false
					isShowingAnimation = false;
				}
				isShowingAnimation = false;
			}
		};
		hilo.start();
	}

	private void mostrarUltimaImagen() {

		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			try {
				handler_actualiza_mapa.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}
	}

	/**
	 * Runs on the UI thread. msg.what is a list index; a bitmap missing from both caches is
	 * fetched again in the background before it is drawn.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!listaImagenes.isEmpty()) {
					Imagen img = (Imagen) listaImagenes.get(msg.what);
					String url = img.getUrl();
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);

					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}

					if (imagenmapa == null) {
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								// Si no la encuentra vuelve a descargarla -- Debe ser
								// porque la ha borrado
								// y vuelve a descargar la imagen en cache
								File f = downloadBitmap(getApplicationContext(), url);

								if (f != null) {
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);

									if (imagenmapa != null) {
										// guardar en memcache
										mImageCache.addBitmapToCache(url, imagenmapa);
									}

								}
								// The same index is posted again only after a successful fetch, so
								// a failing download does not repeat forever.
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}

					if (imagenmapa != null) {

						width = mapa.getWidth();
						height = mapa.getHeight();

						try {
							// If this runs out of memory, the unscaled bitmap is kept and still
							// shown.
							imagenmapa = resize(density, width, height,
									imagenmapa);
						} catch (OutOfMemoryError e) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							e.getStackTrace();
						}

						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							// The date was parsed as UTC, but getHoraImagen formats it in the
							// device zone: 14:20 UTC shows as 10:20 in a UTC−4 zone.
							hora = getHoraImagen(listaImagenes.get(msg.what)
									.getDate());
							setTitle(hora + " - " + lugar);
							mapa.setImageBitmap(imagenmapa);
						}
					}
				}

			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Gives null when the extracted text does not parse.
	 */
	private Date getDateImagen(String direccion) {

		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The date is read from the URL text between the first "20" and the character before
		// "GIF", as yyyy_MM_dd_HH_mm in UTC; for "..._RAIN_2012_05_03_14_20.GIF" this gives 14:20
		// UTC. URLs without a year starting "20" throw here.
		String str = direccion.substring(direccion.indexOf("20"), direccion
				.indexOf("GIF") - 1);
		try {
			date = (Date) sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}

		return date;
	}

	/**
	 * Formats in the device's default time zone, not UTC.
	 */
	private String getHoraImagen(Date date) {

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		return sdf.format(date);
	}

	/**
	 * Scales both axes by viewHeight / bitmapHeight, so the aspect ratio is kept: 480x480 in an
	 * 800 px tall view becomes 800x800. density is not used, and on failure the input bitmap is
	 * returned.
	 */
	public Bitmap resize(float density, float width, float height, Bitmap imagenmapa) {
		Bitmap bitmapOrig = imagenmapa;

		float scaleHeight = height / imagenmapa.getHeight();
		float scaleWidth = scaleHeight;

		// create a matrix for the manipulation
		Matrix matrixmapa = new Matrix();

		// resize the bit map
		matrixmapa.postScale(scaleWidth, scaleHeight);

		try {
			// The final true filters while scaling, which smooths the enlarged image.
			bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig
					.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
		} catch (OutOfMemoryError e) {
			System.out.println("Error de memoria");
			e.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmapOrig;

	}

	/**
	 * Opens the disk cache on each call. A key already there returns its file without network
	 * access; otherwise the frame and its overlays are streamed into that file. Returns null on
	 * failure.
	 */
	public File downloadBitmap(Context c, String urlString) {

		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		File cacheDir = DiskLruCache.getDiskCacheDir(c, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(c, cacheDir,
				IMAGE_CACHE_SIZE);

		// The cache key and file name come from the URL without overlays, so the overlays do not
		// change which file a frame maps to.
		File cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d("ImageFetcher", "downloadBitmap - found in http cache - "
					+ urlString);
			return cacheFile;
		}

		else {
			Log.d("ImageFetcher", "downloadBitmap - downloading - " + urlString);

			try {
				// Overlays are requested in this order: roads, default cities, more cities, road
				// labels, radar circle.
				URL url = new URL(urlString + URI_ROADS + URI_DEF_CITIES
						+ URI_MORE_CITIES + URI_ROAD_LABELS + URI_CIRCLE);
				urlConnection = (HttpURLConnection) url.openConnection();

				InputStream in = new BufferedInputStream(urlConnection
						.getInputStream(), 8192);// IO_BUFFER_SIZE
				out = new BufferedOutputStream(new FileOutputStream(cacheFile),
						8192);

				int b;
				// Copies byte by byte, with 8192-byte buffers on both sides.
				while ((b = in.read()) != -1) {
					out.write(b);
				}

				return cacheFile;
			} catch (final FileNotFoundException e) {
				Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
				e.printStackTrace();
				handler_error_captura.sendEmptyMessage(1);
			} catch (final IOException e) {
				// A partial file would later be taken for a cached frame.
				cacheFile.delete();
				Log.e("ImageFetcher", "Error in downloadBitmap s- " + e);

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e("ImageFetcher", "Error in downloadBitmap t- " + e);
					}
				}

			}

		}

		return null;
	}

	/**
	 * False when there is no active network at all; true when one is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		// Confirmation dialog; OK clears both image caches and shows a toast, Cancel closes it.
		case DELETE_CACHE:

			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.ic_menu_delete).setTitle(
					R.string.s_alert_dialog_two_buttons_title).setMessage(
					R.string.s_alert_dialog_delCache).setPositiveButton(
					R.string.s_alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							if (mImageCache != null) {
								mImageCache.clearCaches();
								Toast.makeText(getApplicationContext(),
										R.string.s_alert_dialog_deletedCache,
										Toast.LENGTH_SHORT).show();
							}

						}
					}).setNegativeButton(R.string.s_alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							/* User clicked Cancel. Do nothing. */
						}
					}).create();
			break;

		}
		return dialog;
	}

	/**
	 * Stores the page key, this class name, station code, radar type and place; the database is
	 * opened for this one call and closed after it.
	 */
	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			// Insertar nuevo registro
			db
					.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar) "
							+ "VALUES (?, ?, ?, ?, ?)",
							new Object[] { pagina, activity, doppler, typeradar, lugar });

			// cerrar la base de datos
			db.close();
		}
	}

	/**
	 * True when at least one row has this page title.
	 */
	private boolean checkFavoritos() {
		boolean contiene = false;
		// Creamos el adaptador de la BD
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);
		// Abrimos la BD en modo lectura
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		// Comprobar datos en la tabla
		String[] args = new String[] { pagina };
		Cursor c = db
				.rawQuery(
						"SELECT pagina, activity, doppler, typeradar, lugar FROM Favoritos WHERE pagina=?",
						args);

		if (c.moveToFirst()) {
			contiene = true;
		}

		c.close();
		db.close();

		return contiene;
	}

	private void delFavorito() {
		// Creamos el adaptador de la BD
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);
		// Abrimos la BD en modo escritura
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if (db != null) {
			// Eliminar un registro
			String[] args = new String[] { pagina };
			// Removes every row with this page title.
			db.delete("Favoritos", "pagina=?", args);

			// cerrar la base de datos
			db.close();
		}
	}

	/**
	 * Built on the UI thread, so background code can post toasts through it: what 0 is "no
	 * images", 1 is "not available", and any other value shows nothing.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_sin_imagenes),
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

}

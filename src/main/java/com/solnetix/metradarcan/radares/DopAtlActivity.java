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

/**
 * Full-screen radar viewer for one station. It scrapes the frame list from the weather office
 * page, caches the images on disk and in memory, and supports pinch zoom, pan and frame animation.
 */
public class DopAtlActivity extends TrackedActivity {
	private String LOG_TAG = getClass().getName();
	// variables globales
	public static boolean isShowingAnimation = false;// Si se esta mostrando
														// animacion
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	public static ArrayList<String> listaURL;
	private static int numhores = 3;// Horas para descargar
	private static String doppler = null;// Tipo doppler
	private static String typeradar = null;// tipo radar
	private static String lugar = null;// nombre del lugar
	private static String URI_ROADS = null;// urls de componentes del mapa
	private static String URI_CIRCLE = null;
	private static String URI_DEF_CITIES = null;
	private static String URI_MORE_CITIES = null;
	private static String URI_RIVERS = null;
	private static String URI_ROAD_LABELS = null;
	private ImageView mapa;// imagen mapa principal
	// constantes
	private static final int TIEMPOANIM = 1000;// tiempo entre frames de la anim
	private int width;// width y height del dispositivo para escalar la imagen
	private int height;
	private static int widthDevice;
	private static float density;
	private static String hora;
	static Rect bordes;
	private static boolean centrado = false;
	private static Refresh refreshThread;
	// Botones
	private ImageButton ibtnPlay;// boton start
	private ImageButton ibtnRefresh;// boton de Refrescar
	// Favoritos
	private ImageButton btnFavorito;// boton favoritos
	private static String np;// numero de veces que la aplicacion ha sido
								// iniciada
	static SharedPreferences settings;// objeto que contiene el numero de
										// inicios de la app
	private static String pagina, activity;
	// Objeto para guardar las imagenes de cache y evitar problemas
	private static ImageCache mImageCache;

	// Constantes
	private static final int DELETE_CACHE = 0;
	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes of disk cache.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;// cache tam maximo = 10MB
	private static final String TAG = "ImageFetcher";

	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca/radar/image.php?base=";
	// uris
	private static String URI_ABSOLUTE;
	private static String URI_ANTERIORES;
	private static String URI_ANTERIORES_SNOW;
	private static String URI_Ultima_Imagen;

	// zoom
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtiene parametros del intent
		doppler = (String) getIntent().getExtras().get("doppler");
		typeradar = (String) getIntent().getExtras().get("typeradar");
		lugar = getIntent().getExtras().getString("lugar");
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
				+ doppler + "/" + doppler + "_" + typeradar + "_RAIN_"; // /data/radar/detailed/temp_image/CAR/CAR_PSEUDOCAPPI250km_SNOW_2012_05_17_14_45.GIF

		// Pantalla completa
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.radaratl);// Iniciar el Layout de la actividad__

		// The "np" value is the count read here, and it is sent only as part of the refresh event
		// label.
		settings = getSharedPreferences("perfil", MODE_PRIVATE);// Coger el fichero settings
		np = String.valueOf(settings.getInt("np", 0));

		DisplayMetrics metrics = getResources().getDisplayMetrics();// Coger
																	// resolucion
																	// del
																	// disposit.__
		density = metrics.density;// densidad de pixeles__

		// INICIALIZAR VARIABLES NECESARIAS-

		centrado = true;

		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setTitle(lugar);

		isShowingAnimation = false;// No se esta mostrando la animacion, pitar a
									// false
		mapa = (ImageView) findViewById(R.id.mapa);// cargar la imagen con el
													// layout__
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);// boton play del
															// layout__
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);// boton Fav
																	// del layout
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);// boton
																	// refrescar
																	// del
																	// layout

		// Inicializar variables para los favoritos
		hora = "";
		// The page name identifies the favourite row, so two places with the same name share one
		// favourite.
		pagina = "Radar " + lugar;
		activity = "com.solnetix.metradarcan.radares.DopAtlActivity";
		// The star icon reflects whether a favourite row with this pagina value exists.
		if (checkFavoritos()) {// Comprobar si existe el favorito
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
		btnFavorito.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This toggles the favourite. The database is checked again on each tap instead of
				// relying on the icon state.
				if (checkFavoritos()) {// Si existe el favorito entonces lo
										// borramos
					// Eliminamos de favoritos y cambiamos imagen
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {// Si no existe el favorito entonces lo guardamos
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});
		ibtnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent(
						"Button Click",
						"Refresh_Atl",
						lugar.toString() + " " + np,
						// Event value
						1);
				if (isOnline()) {
					try {
						// Crea una nueva tarea de refresco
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
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion),
							(getString(R.string.s_alerta_conexion)));
				}
			}
		});

		// Botones play
		ibtnPlay.setOnClickListener(new OnClickListener() {// click al boton
															// play
					@Override
					public void onClick(View v) {
						if (listaImagenes != null) {
							// This check keeps a second tap from starting a parallel animation
							// while one is running.
							if (!isShowingAnimation) {
								isShowingAnimation = true;
								mostrarAnimacion();
							}
							Log.d(LOG_TAG, "No hay imagenes que mostrar");
						}
					}
				});

		// zoom
		mapa.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Two fingers closer than 12 px apart are not treated as a pinch, which avoids
					// unstable scale ratios.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture. A remaining finger does nothing until a new
				// down event.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// Every move is applied to the matrix saved at gesture start, not added to
						// the previous move, so the transform does not drift.
						matrix.set(savedMatrix);
						// create the transformation in the matrix of points
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is relative to the finger distance when the gesture
							// started. For example, 100 px growing to 150 px gives 1.5, centred on
							// the starting midpoint.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				view.setImageMatrix(matrix);
				return true;
			}

			/** Determine the space between the first two fingers */
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// This is the Euclidean distance between pointer 0 and pointer 1.
				return FloatMath.sqrt(x * x + y * y);
			}

			/** Calculate the mid point of the first two fingers */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});

		// llamar al boton de refresco
		ibtnRefresh.performClick();

	}

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The static list is cleared and set to null, so the next refresh has to recreate it.
		if ((listaImagenes != null) && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();

	}

	// Descargar objetos de la pagina donde contiene las fotos
	public void solicitarDirecciones(final int numhores) {
		// definicion de ResponseHandler
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {
			@Override
			public String handleResponse(HttpResponse response) {

				StatusLine status = response.getStatusLine();
				HttpEntity entity = null;
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					entity = response.getEntity();
					try {
						// Limpiar lista
						if (!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}
						listaImagenes = new ArrayList<Imagen>();
						// Leer la web
						BufferedReader br = new BufferedReader(
								new InputStreamReader(entity.getContent()));
						String direccion;
						String str;
						try {
							while ((direccion = br.readLine()) != null) {
								// A line counts if it links to the latest rain image or to an
								// older rain or snow frame. The latest-image marker contains the
								// rain prefix, so both rain cases can cut the path from the rain
								// prefix up to and including "GIF".
								if (direccion.contains(URI_Ultima_Imagen)
										|| direccion.contains(URI_ANTERIORES)
										|| direccion
												.contains(URI_ANTERIORES_SNOW)) {
									if (direccion.contains(URI_ANTERIORES)
											|| (direccion
													.contains(URI_Ultima_Imagen))) {
										// The cut runs from the path prefix to the end of "GIF",
										// so the 3 covers that extension.
										str = direccion.substring(direccion
												.indexOf(URI_ANTERIORES),
												direccion.indexOf("GIF", direccion.indexOf(URI_ANTERIORES)) + 3);
									} else {
										str = direccion
												.substring(
														direccion
																.indexOf(URI_ANTERIORES_SNOW),
														direccion.indexOf("GIF", direccion.indexOf(URI_ANTERIORES_SNOW)) + 3);
									}

									// Comprobar que no haya repetidos
									direccion = URI_FORM_ADRESS + str;
									// The page can name the same frame more than once. This scan
									// keeps each URL only once and preserves the order of first
									// appearance.
									Boolean contiene = false;
									for (Imagen i : listaImagenes) {
										if (i.getUrl().equals(direccion)) {
											contiene = true;
										}
									}
									if (!contiene) {
										listaImagenes.add(new Imagen(direccion));

									}
								}
							}
							// An empty list shows the "no images" toast. The list is still
							// replaced, so any earlier frames are gone.
							if (listaImagenes.isEmpty()) {
								// No hay imagenes para este punto del radar
								handler_error_captura.sendEmptyMessage(0);
							}
							br.close();
							if (!listaImagenes.isEmpty()) {
								// The first entry came from the latest-image link, so it is
								// dropped here. Index 0 then holds the newest remaining frame,
								// which the UI shows first.
								listaImagenes.remove(0); // eliminamos el 0o
															// elemento de la lista
															// donde se guarda el la
															// direccion de la
															// ultima imagen
							}
						} catch (IOException e) {
							handler_error_captura.sendEmptyMessage(1);

							e.printStackTrace();
						}

					} catch (IOException e) {
						handler_error_captura.sendEmptyMessage(1);
						e.getStackTrace();
					}
				} else {// No se logro capturar la web
					Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
					// No hay imagenes en esta web para este punto del radar
					handler_error_captura.sendEmptyMessage(0);
				}
				return null;
			}
		};// defincion de el reponse handler

		// Solicitud get normal por medio de http
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
			httpClient.execute(httpMethod, responseHandler);
		} catch (ClientProtocolException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} catch (IOException e) {// No se obtiene la lista
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con ioException");
			// When the page cannot be read, the list is set to null, and the background task
			// recreates it on the next refresh.
			if ((listaImagenes != null) && !listaImagenes.isEmpty()) {
				listaImagenes.clear();
				listaImagenes = null;
			}
			e.getStackTrace();

		} catch (Exception e) {
			e.getStackTrace();
			// Any other failure shows the "not available" toast.
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");

		}

	}// *final solicitar direcciones

	// Descargar las imagenes del objeto lista__
	private void solicitarImagenes() {

		try {
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}
		} catch (Exception e) {
			// No se obtiene la foto
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}

	}

	// Obtener la imagen de la url
	// Primero mira si esta guardada en el cache de la aplicacion
	// De no estar en el cache la descarga y la devuelve
	private Boolean cogerFoto(Imagen img) {
		Bitmap bitmap = null;
		File f = null;
		Boolean capturada = false;
		String url = img.getUrl();

		//Comprueba que no este en cache
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}

		//Descarga la imagen
		if (bitmap == null) {
			f = downloadBitmap(getApplicationContext(), url);
		}
		
		//Actualiza imagen y date 
		if ((bitmap != null) || (f != null)) {			
			// The date is set only when the frame is already cached or was just downloaded. Other
			// frames keep no date.
			img.setDate(getDateImagen(url));
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}

		//Libera memoria
		if (bitmap != null) {
			// The disk bitmap was used only as an existence check here, so it is freed right away.
			bitmap.recycle();
		}
		return capturada;
	}

	// *final CogerFoto
	private void mostrarAnimacion() {
		Thread animacion = new Thread() {
			@Override
			public void run() {
				// Va desde la mas antigua (mas grande) hasta la mas nueva (mas pequena)
				for (int j = listaImagenes.size() - 1; j >= 0; j--) {
					try {
						// Actualizar la UI
						handler_actualiza_mapa.sendEmptyMessage(j);
						try {
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
						e.printStackTrace();
						break;
					}

				}
				// The flag is reset only after the last frame has been sent. Until then the play
				// button will not start a second animation thread.
				isShowingAnimation = false;

			}
		};

		animacion.start();

	}
		// *final mostrar animacion()

	private void mostrarUltimaImagen() {
		if ((listaImagenes != null) && !listaImagenes.isEmpty()) {
			try {
				handler_actualiza_mapa.sendEmptyMessage(0);// Actualiza la UI
		
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}
	}

	private Date getDateImagen(String direccion) {
		// The pattern must match the underscore layout of the file names exactly: year, month,
		// day, hour, minute.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The date text runs from the first "20" to the character before "GIF". For example,
		// "..._RAIN_2012_05_17_14_45.GIF" gives "2012_05_17_14_45", which is read as UTC. A parse
		// failure returns null.
		String str = direccion.substring(direccion.indexOf("20"),
				direccion.indexOf("GIF") - 1);
		Date date = null;
		try {
			date = sdf.parse(str);

		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}

		return date;
	}

	private String getHoraImagen(Date date) {
		// This formats with the device's default time zone, so a UTC frame time is shown as local
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	// Recibe un bitmap y lo remodela segun las dimensionees de la pantalla(para
	// evitar problemas de outofmemory)
	public Bitmap resize(float density, float scaledWidth,
			float scaledHeight, Bitmap imagenmapa) {
		Bitmap bitmapOrig = imagenmapa;
		// Both axes use the height ratio, so the aspect ratio is kept. For example, a 480 px tall
		// bitmap in an 800 px tall view scales by about 1.667, and the width then follows the same
		// factor.
		float scaleWidth = scaledHeight / imagenmapa.getHeight();
		float scaleHeight = scaleWidth;
		// create a matrix for the manipulation
		Matrix matrixmapa = new Matrix();
		// resize the bit map
		matrixmapa.postScale(scaleWidth, scaleHeight);

		// If memory runs out, the unscaled bitmap is returned instead of failing.
		try {
			bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,
					bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa,
					true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmapOrig;
	}

	// Descarga la URL al cache de disco y devuelve el fichero, o null si falla
	public File downloadBitmap(Context context, String urlString) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		File cacheFile = null;

		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir,
				IMAGE_CACHE_SIZE);
		// The cache file path comes from the frame URL alone, so a hit here skips the network
		// completely.
		cacheFile = new File(cache.createFilePath(urlString));

		// An existing entry is not downloaded again, and its file is returned unchanged.
		if (!cache.containsKey(urlString)) {
			try {
				// The map layers (roads, towns, extra towns, road labels, radar circle) are
				// appended to the request so the server returns one combined image. The cache key
				// stays the bare frame URL without these layers.
				final URL url = new URL(urlString + URI_ROADS
						+ URI_DEF_CITIES + URI_MORE_CITIES
						+ URI_ROAD_LABELS + URI_CIRCLE);

				urlConnection = (HttpURLConnection) url.openConnection();

				final InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), 8 * 1024);
				out = new BufferedOutputStream(new FileOutputStream(
						cacheFile), 8 * 1024);

				int b;
				// Bytes are copied one at a time through 8 KB buffers on both sides, so the work
				// is per byte but the I/O is buffered.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// No se encuentran todos los objetos solicitados en el
				// mapa.
				// por lo que la UI avisara y no mostrara nada.
				e.printStackTrace();
				// A missing resource shows the "not available" toast and returns null, so the
				// frame gets no date.
				handler_error_captura.sendEmptyMessage(1);
				cacheFile = null;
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

	// Handler que actualiza la imagen
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap imagenmapa = null;

			try {
				if (!listaImagenes.isEmpty()) {

					// Obtener la imagen y su direccion url
					Imagen imagen = listaImagenes.get((msg.what));
					String url = imagen.getUrl();

					// Verificar que no se encuentre en cache
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}

					// Si no esta en cache, descargar
					if (imagenmapa == null) {
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null) {
									// After a download the bitmap is read back from the disk cache by the
									// same URL key.
									imagenmapa = mImageCache
											.getBitmapFromDiskCache(url); 
							

									// Guardar en cache la imagen
									if (imagenmapa != null) {
										// Adding the bitmap to the cache lets later frames of an animation
										// loop skip the disk read.
										mImageCache.addBitmapToCache(url, imagenmapa);
									}

								}

								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					// Comprobar que la imagen contiene un bitmap
					if (imagenmapa != null) {
						// Obtenemos las dimensiones de la propia imagen-_·
						width = mapa.getWidth();
						height = mapa.getHeight();

						// Colocar el bitmap en la imagen contenida en la UI
						try {
							imagenmapa = resize(density, width, height,
									imagenmapa);// reestructurar el imagenmapa
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						if (imagenmapa != null) {
							// The title shows the frame's local time followed by the place name.
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora = getHoraImagen(listaImagenes.get(msg.what)
									.getDate());

							setTitle(hora+" - "+lugar);// Actualiza la cabecera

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

	};// *final Handler actualizaMapa

	// Handler encargado de los mensajes de error
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// what 0 means there were no images for this radar point, and what 1 means the images
			// could not be fetched.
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

	public class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(DopAtlActivity.this);

		@Override
		protected void onPreExecute() {

			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				// The list may have been set to null by onDestroy or by the IOException path, so
				// it is created again before use.
				if (listaImagenes == null) {
					listaImagenes = new ArrayList<Imagen>();
				}
				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}
				// The calls run in order on the background thread. The URL list must exist before
				// solicitarImagenes downloads each entry and stamps its date.
				solicitarDirecciones(numhores);
				solicitarImagenes();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			// centrar el mapa
			if (centrado) {
				// The view is shifted left once, by a quarter of its width, on the first refresh
				// only. For example, a 480 px wide view moves by -120 px. Later refreshes keep the
				// user's pan and zoom.
				matrix.postTranslate(-mapa.getWidth() / 4, 0);
				mapa.setImageMatrix(matrix);
				centrado = false;
			}

			// The newest frame, index 0, is shown once the downloads finish.
			mostrarUltimaImagen();
		}
	}


	// Metodo encargado de saber si existe conexion con cualquiera de las formas
	// posibles
	// Si la obtiene devuelve la verdad y si no la obtiene devuelve falso
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true when the active network is connected or still connecting.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Confirming clears both the memory and the disk image caches.
		case DELETE_CACHE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mImageCache != null) {
										mImageCache.clearCaches();
										Toast.makeText(
												getApplicationContext(),
												R.string.s_alert_dialog_deletedCache,
												Toast.LENGTH_SHORT).show();
									}
								}

							})
					.setNegativeButton(R.string.s_alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			// Values are bound as parameters, so the place names are inserted as data.
			db.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar)"
					+ " VALUES (?, ?, ?, ?, ?)",
					new Object[] { pagina, activity, doppler, typeradar, lugar });
			db.close();
		}
	}

	// Comprobar si el favorito ya se encuentra guardado
	private boolean checkFavoritos() {
		Cursor c;
		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);

		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] { pagina };
		// Only whether a row exists matters. The selected columns are not read.
		c = db.rawQuery("SELECT pagina, activity, doppler, typeradar, lugar"
				+ " FROM Favoritos WHERE pagina=?", args);
		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();
		return contiene;
	}

	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			String[] args = new String[] { pagina };
			// Every row with this page name is removed.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}

	}
}

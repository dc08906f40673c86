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

public class DopPacActivity extends TrackedActivity{
	private String LOG_TAG = getClass().getName();
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "ImageFetcher";
	/**
	 * Static fields are shared by every instance of this activity. A second instance overwrites
	 * the first one's doppler URLs and image list.
	 */
	private static ImageCache mImageCache;
	private ImageView mapa;
	private int width, height;
	private static float density;
	private final static String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca/radar/image.php?base=";
	private static String URI_ABSOLUTE,URI_ANTERIORES, URI_ANTERIORES_SNOW, URI_Ultima_Imagen; // Variaciones dependiendo del doppler
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	private static final int DELETE_CACHE = 0;
	private ImageButton ibtnPlay, ibtnRefresh;
	private static Refresh refreshThread;
	static SharedPreferences settings;
	private static String np;
	private static final int TIEMPOANIM = 1000;
	private static boolean centrado = false;
	public static boolean isShowingAnimation = false;
	public static ArrayList<String> listaURL;
	private static int numhores = 3;
	private static String doppler = null;
	private static String typeradar = null; 
	private static String lugar = null; 
	private static String hora = null;
	// Capas extra del mapa
	private static String URI_ROADS = null;	
	private static String URI_CIRCLE = null;	
	private static String URI_DEF_CITIES = null;	
	private static String URI_MORE_CITIES = null;	
	private static String URI_RIVERS;
	private static String URI_ROAD_LABELS;
	private ImageButton btnFavorito;
	private static String pagina;
	private static String activity;
	
	
	  // Matriz para Desplazamiento y Zoom
    static Rect bordes;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    private static int widthDevice;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seleccionar el doppler con el que queremos trabajar
		doppler = (String) getIntent().getExtras().get("doppler");
		typeradar = (String) getIntent().getExtras().get("typeradar");
		lugar = getIntent().getExtras().getString("lugar");
		
		// Cogemos parametros para cargar el mapa con las correspondiente capas
		URI_ROADS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads/"+doppler+"_roads.gif";	
		URI_CIRCLE = "&overlays[]=/cacheable/images/radar/layers_detailed/radar_circle/radar_circle.gif";	
		URI_DEF_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/default_cities/"+doppler.toLowerCase()+"_towns.gif";	
		URI_MORE_CITIES = "&overlays[]=/cacheable/images/radar/layers_detailed/additional_cities/"+doppler.toLowerCase()+"_towns.gif";	
		URI_RIVERS = "&overlays[]=/cacheable/images/radar/layers_detailed/rivers/"+doppler.toLowerCase()+"_rivers.gif";
		URI_ROAD_LABELS = "&overlays[]=/cacheable/images/radar/layers_detailed/roads_labels/"+doppler.toLowerCase()+"_labs.gif";
		
		// Url relativas
		URI_ABSOLUTE="http://www.weatheroffice.gc.ca/radar/index_e.html?id="+doppler;
		URI_ANTERIORES = "/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_" ;
		URI_ANTERIORES_SNOW = "/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_SNOW_";
		URI_Ultima_Imagen = "image.php?base=/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
		
		
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarpac);

		// Cargamos los valores guardados
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// The stored "np" integer is only attached to the refresh tracking event label.
		np = String.valueOf(settings.getInt("np", 0));
		density = getResources().getDisplayMetrics().density;
		centrado = true; //Indica si hay que centrar el mapa o no.

		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		setTitle(lugar);
		isShowingAnimation = false;

		// Ajustamos las variables de clase con los objetos del layout
		mapa = (ImageView) findViewById(R.id.mapa);
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";
		// variables necesarias para añadir a favoritos: pagina; activity; parametros 
		pagina = "Radar "+ lugar;
        activity= "com.solnetix.metradarcan.radares.DopPacActivity";
        
        // Comprobamos si el enlace esta en favoritos
		if (checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}
		else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}	
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Realizamos la acción favoritos
				if (checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});
		
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Pac", lugar.toString()+" "+np, 1);
				// Comprobar si hay conexión
				if (isOnline()) {
					try {
						// A new Refresh task is needed each time, since an AsyncTask can run only
						// once. The old task is only dereferenced here and keeps running.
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
							getString(R.string.s_alerta_conexion));
				}
			}
		});

		ibtnPlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					// This logs even when the animation was just started, and when one is already
					// running.
					Log.d(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		// ZOOM Y DESPLAZAMIENTO EN LA IMAGEN
		
		mapa.setOnTouchListener(new View.OnTouchListener() {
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
		            oldDist = spacing(event);
		            // Pinches with fingers closer than 12 px are ignored. This avoids a tiny
		            // oldDist, which would make newDist/oldDist jump.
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
		                // Each move starts again from the matrix saved at touch-down, so
		                // translations and scales are relative to the gesture start and do not add
		                // up per event.
		                matrix.set(savedMatrix);
		                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
		            }
		            else if (mode == ZOOM) {
		                float newDist = spacing(event);
		                if (newDist > 12f) {
		                    matrix.set(savedMatrix);
		                    float scale = newDist / oldDist; // setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
		                    matrix.postScale(scale, scale, mid.x, mid.y);
		                }
		            }
		            break;
		        }
		   
		        view.setImageMatrix(matrix); // display the transformation on screen
		   
		        return true; // indicate event was handled
		    }
		   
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
		    
		// FIN ZOOM Y DESPLAZAMIENTO EN LA IMAGEN
		});

		// Triggers the first download with the same online check and tracking as a user tap.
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
		if(listaImagenes != null) {
			listaImagenes.clear();
			listaImagenes=null;
		}
		super.onDestroy();
	}

	/*
	 * PETICION: Esta peticion descarga la pagina web y recoge todas las url que hacen referencia a las imagenes recientes del doppler seleccionado.
	 */
	public void solicitarDirecciones(int numhores) {
		/*
		 * Capturamos la pagina web, y esta se lee para recoger las url que apuntan a las imagenes.
		 */
		
		 ResponseHandler<String> mHandler = new BasicResponseHandler() {
			public String handleResponse(HttpResponse response) {
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					try {
						
						String str;
						BufferedReader br;
						// Replaces the list with a fresh one rather than clearing it, so a
						// reference taken earlier by another thread keeps its old contents.
						if (!listaImagenes.isEmpty()) listaImagenes = null;
						listaImagenes = new ArrayList<Imagen>();
						br = new BufferedReader(new InputStreamReader(entity.getContent()));
						try {		
							String direccion;
							while ((str = br.readLine()) != null) {
								if (str.contains(URI_Ultima_Imagen)|| str.contains(URI_ANTERIORES) || str.contains(URI_ANTERIORES_SNOW)) { 
									if(str.contains(URI_ANTERIORES) || str.contains(URI_Ultima_Imagen))
										direccion = str.substring(str.indexOf(URI_ANTERIORES), str.indexOf("GIF", str.indexOf(URI_ANTERIORES)) + 3);
									else
										direccion = str.substring(str.indexOf(URI_ANTERIORES_SNOW), str.indexOf("GIF", str.indexOf(URI_ANTERIORES_SNOW)) + 3);
									direccion = URI_FORM_ADRESS+direccion;
									// Verificamos si ya se ha añadido previamente la imagen
									Boolean contiene = false;
									for (Imagen i : listaImagenes){
										if (i.getUrl().equals(direccion))
											contiene = true;
									}
									if (!contiene)
										listaImagenes.add(new Imagen(direccion));
								}
							}
							if (listaImagenes.isEmpty()){
								handler_error_captura.sendEmptyMessage(0);
							}
							br.close();
							if (!listaImagenes.isEmpty())
								listaImagenes.remove(0); // Se descarta la primera imagen
						} catch (IOException e) {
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
				return null;
			}
		};
		try {
			DefaultHttpClient Cliente = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(URI_ABSOLUTE);
			Cliente.execute(httpget, mHandler);
		} catch (ClientProtocolException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} catch (IOException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con ioException");
			// After an IOException the list is set to null, so later code that calls isEmpty() or
			// iterates without checking for null will throw.
			if(listaImagenes != null) {
				listaImagenes.clear();
				listaImagenes=null;
			}
			e.getStackTrace();
		} catch(Exception e) {
			e.getStackTrace();
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	/*
	 * PETICION: Esta peticion descarga todas las imagenes de la lista.
	 */
	private void solicitarImagenes() {
			try {
				// Descarga una a una las imagenes al objeto Imagen
				for (Imagen imagen : listaImagenes) {
					cogerFoto(imagen);
				}
			} 
			catch (Exception e) {
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}
	}

    private Boolean cogerFoto(Imagen img) {
                /*
		 * Buscamos la imagen en la cache de disco y, si no esta, la descargamos.
		 * Tambien se establece la fecha del objeto imagen
		 */
		Boolean capturada = false;
		File f = null;
		Bitmap bitmap = null;
		String url = img.getUrl();

		if (mImageCache != null)
		bitmap = mImageCache.getBitmapFromDiskCache(url);
		if (bitmap == null)
			f = downloadBitmap(getApplicationContext(), url);
		if (bitmap != null || f != null) {
			img.setDate(getDateImagen(url));
			// Writes the same object back at its own index, so the list size and order stay the
			// same. The caller iterates listaImagenes with a for-each loop, so this must never add
			// or remove entries, or the loop throws ConcurrentModificationException.
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
		if (bitmap != null)
			bitmap.recycle();
		return capturada;
	}

	private void mostrarAnimacion() {
		new Thread() {
			public void run() {
				try {
					// Muestra las imagenes de la mas antigua a la mas reciente
					for (int a = listaImagenes.size() - 1; a >= 0; a--) {
						// The worker thread only posts indexes; the bitmap is looked up and set on
						// the UI thread in handler_actualiza_mapa, because views may only be
						// touched there.
						handler_actualiza_mapa.sendEmptyMessage(a);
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
				// Runs after both a normal end and a caught exception, so the Play button is
				// always unlocked once the thread finishes.
				isShowingAnimation = false;
			};
		}.start();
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

	// _______________________ PROCESADO DE IMAGENES ___________________________

	private Date getDateImagen(String direccion) {
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The timestamp is cut from the first "20" up to one character before "GIF", which drops
		// the separator before the extension. With "..._2013_05_14_18_40.GIF" this gives
		// "2013_05_14_18_40", parsed as UTC. If the URL holds no "20", substring throws instead
		// of returning null.
		String str = direccion.substring(direccion.indexOf("20"), direccion.indexOf("GIF") - 1);
		try {
			date = (Date) sdf.parse(str);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
		return date;
	}

	private String getHoraImagen(Date date) {
		SimpleDateFormat formateador = new SimpleDateFormat("HH:mm");
		return formateador.format(date);
	}

	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa) {

		// Escala proporcional a partir de la altura
		float scaleHeight = newHeight / imagenmapa.getHeight();
		float scaleWidth = scaleHeight;

		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);

		try {
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(), imagenmapa.getHeight(),
					matrixmapa, true);
		}
		catch(OutOfMemoryError out){
			System.out.println("Error de memoria");
			out.getStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// On OutOfMemoryError or another failure, the unscaled input bitmap is returned.
		return imagenmapa;
	}

	/*
	 * Download a Bitmap from a URL, write it to a disk and return the File
	 * pointer. This implementation uses a simple disk cache.
	 * 
	 * @param context - The context to use
	 * 
	 * @param urlString - The URL to fetch
	 * 
	 * @return A File pointer to the fetched bitmap.
	 */
	public File downloadBitmap(final Context context, final String urlString) {
		DiskLruCache cache;
		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
			return cacheFile;
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			try {
				// The cache key and file path use the bare image URL, while the request adds the
				// overlay layers. A cached file is therefore reused whatever overlays are in
				// force. URI_RIVERS is set but not requested.
				URL url = new URL(urlString+URI_ROADS+URI_DEF_CITIES+URI_MORE_CITIES+URI_ROAD_LABELS+URI_CIRCLE);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);

				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
				int b;
				// Copies byte by byte through 8 KB buffers. A partial download that ends in
				// IOException is deleted below.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				return cacheFile;

			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				e.printStackTrace();
				// Message 1 shows the "images not available" toast; plain IOExceptions only log
				// and return null.
				handler_error_captura.sendEmptyMessage(1);
			} catch (final IOException e) {
				// A partial file would later be taken for a cached frame.
				cacheFile.delete();
				Log.e(TAG, "Error in downloadBitmap s- " + e);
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
		return null;
	}

	// _______________________ COMPROBAR CONEXION ___________________________
	/*
	 * Comprueba si existe conexion a la red
	 * 
	 * @return true si hay conexion, false si no hay conexion
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// _______________________ HANDLERS y THREADS ___________________________

	private final Handler handler_actualiza_mapa = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (!listaImagenes.isEmpty()) {
					Bitmap imagenmapa = null;
					// msg.what is the list index. If the list was rebuilt by a refresh in the
					// meantime, the index may be out of range, which the IndexOutOfBoundsException
					// catch absorbs.
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					
					// Seleccionamos el mapa de la imagen
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null)
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					if (imagenmapa == null) {
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								// Cuando el bitmap ha sido liberado por memoria, tenemos que recurrir a la llamada de captura directa
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null) {
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);
									if (imagenmapa != null)
									mImageCache.addBitmapToCache(url, imagenmapa);
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					if (imagenmapa != null) {
						/*
						 * Establecemos las variables de clase
						 */
						width = mapa.getWidth();
						height = mapa.getHeight();
						try {
							imagenmapa = resize(density, width, height, imagenmapa);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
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

	public class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(DopPacActivity.this);

		/** Runs on the UI thread before doInBackground() and shows the progress dialog */
		@Override
		protected void onPreExecute() {
			//Buscar en strings.xml: Intentando bajar imagenes...
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		/** The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute() */
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			// Carga de imagenes en memoria en segundo plano
			try {
				
				// solicitarDirecciones builds its own new list. The clearing here matters only if
				// the page request fails before that point.
				if (listaImagenes == null) listaImagenes = new ArrayList<Imagen>();
				if (!listaImagenes.isEmpty()) listaImagenes.clear();
				solicitarDirecciones(numhores);
				solicitarImagenes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/** The system calls this to perform work in the UI thread and delivers the result from doInBackground() */
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if(centrado){  
		    	 
		        // Only on the first load after onCreate, the map is shifted left by a quarter of
		        // the view width. Because it uses postTranslate, it stacks on any pan or zoom
		        // already done.
		        matrix.postTranslate(-(mapa.getWidth()/4), 0f);
		        mapa.setImageMatrix(matrix);
		        centrado = false;
				}
			mostrarUltimaImagen();
		}// Cierre de onPostExecute
	} // Cierre de AsyncTask

	private final Handler handler_error_captura = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // Mensaje 0 - Sin imagenes
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes),
						Toast.LENGTH_LONG).show();				
				break;
			case 1: // Mensaje 1 - Imagenes no disponibles
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles),
						Toast.LENGTH_LONG).show();		
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_delete).setTitle(
					R.string.s_alert_dialog_two_buttons_title).setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked OK so do some stuff */
							if (mImageCache != null) {
								mImageCache.clearCaches();
								Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}
					}).create();
			break;
		}
		return dialog;
	}
	
	private void addFavoritos(){
		// Guarda la pagina actual en la tabla de favoritos
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos",
				null,
				2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase(); 
		if(db != null){
			db.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar) " +
						"VALUES (?, ?, ?, ?, ?)",
						new Object[] {pagina, activity, doppler, typeradar, lugar});
			db.close(); 
		}
	}
	
	private boolean checkFavoritos(){
		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				 "DBFavoritos",
				 null,
				 2);
		// Tabla PARA LECTURA
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String[] args = new String[] {pagina};
		// A favourite is matched only by pagina, which is "Radar " plus lugar. Two radars with the
		// same lugar share one favourite entry.
		Cursor c = db.rawQuery("SELECT pagina, activity, doppler, typeradar, lugar FROM Favoritos WHERE pagina=?"	, 
				 			    args);
		if (c.moveToFirst())
			contiene = true;
		else
			contiene = false;
		c.close();
		db.close();
		return contiene;
	}
	
	private void delFavorito(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				 "DBFavoritos",
				 null,
				 2);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db != null){
			String[] args = new String[] {pagina};
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}
}

/*
 * Downloads a page over HTTP, picks the image URLs out of its lines, keeps the newest numImagenes
 * of them as Imagen entries in the static listaImagenes, and makes sure each one has a file in the
 * disk cache. Work starts in onCreate, which fires the refresh button; that runs a Refresh
 * AsyncTask whose background step calls solicitarDirecciones and then solicitarImagenes, and whose
 * UI step shows the newest frame. All drawing goes through handler_actualiza_mapa: a message's
 * what is a list index, and the handler loads, scales and shows that frame. mostrarAnimacion steps
 * through every index once a second, and touch gestures pan or pinch-zoom the picture through a
 * shared Matrix. Most state is static, so it is shared by every instance of the activity and lasts
 * as long as the process.
 */
package com.solnetix.metradarcan.sat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * Subclasses that use this activity are expected to supply URI_ABSOLUTE, the page to fetch, and
 * URI_IMAGES, the marker that picks image lines out of that page.
 */
public class SatAdapter extends TrackedActivity {	
	// Libreria de Cache propia
	protected static final String IMAGE_CACHE_DIR = "images";
	/**
	 * 1024*1024*10 = 10,485,760 bytes, passed as the size limit each time downloadBitmap opens the
	 * DiskLruCache.
	 */
	protected static final int IMAGE_CACHE_SIZE = 1024*1024*10;
	protected static final String TAG = "ImageFetcher";
	/**
	 * Because it is static, the cache is built once in the first onCreate and reused by later
	 * instances; the handler, cogerFoto and the delete dialog all read it.
	 */
	protected static ImageCache mImageCache = null;
	
	// constants
    protected static final int DELETE_CACHE			= 0;

	// views/
	protected static ImageButton ibtnPlay;
	protected static ImageButton ibtnRefresh;
	protected static ImageButton btnFavorito;
	/**
	 * The views are static, so the handler always draws into the views of the most recently
	 * created activity.
	 */
	protected static ImageView mapa;
	
	// various flags
	protected static boolean isShowingAnimation;
	// Informacion del perfil del usuario
	protected static SharedPreferences settings;
    /**
     * The stored "np" profile integer, or 0 when it is absent, turned into text and added to the
     * tracking label.
     */
    protected static String np;
	// numeros
	protected static int width;
	protected static int height;
	protected static float density;
	/**
	 * Set in onCreate to numhores*2, so with the default of 3 the newest 6 URLs are kept.
	 */
	protected static int numImagenes;
	
	// String para los adapter
	protected static ArrayList<String> listaURL;
	/**
	 * Frames in page order, oldest first; the index in a handler message is a position here.
	 * onDestroy can set it to null, and doInBackground creates it again.
	 */
	protected static List<Imagen> listaImagenes = new ArrayList<Imagen>(); // Array de imagenes
	// otros
	private static Refresh refreshThread;
	
	protected String LOG_TAG = getClass().getName();
	
	/**
	 * Runs on the UI thread. It looks a frame up in the memory cache and then in the disk cache;
	 * on a double miss it starts a download and re-sends the same index, so the frame is drawn on
	 * a later pass. Found bitmaps are scaled to the view's height before they are shown.
	 */
	protected final Handler handler_actualiza_mapa = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if(!listaImagenes.isEmpty()) {
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if(imagenmapa == null)
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					// For this message imagenmapa stays null, so the drawing block below is
					// skipped until the re-sent message arrives.
					if(imagenmapa == null) {
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File f = downloadBitmap(getApplicationContext(), url);
								// The downloaded file is read back from the disk cache and copied
								// into the memory cache, so the re-sent message finds it on the
								// first lookup.
								if(f!=null) {
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);
									if(imagenmapa!=null)
										mImageCache.addBitmapToCache(url, imagenmapa);
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					if(imagenmapa!=null) {
						// The size is read from the view at drawing time, so scaling follows the
						// current layout.
						width = mapa.getWidth();
						height = mapa.getHeight();
						try {
							imagenmapa = resize(density, width, height,	imagenmapa);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						if(imagenmapa!=null) {
							// The title shows the frame time as HH:mm, followed by the activity
							// title.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora + " - " + TITLE_ACTIVITY);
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
	 * Lets background threads show toasts. A what of 0 reports that no images were found on the
	 * page, 1 reports a fetch failure, and any other value shows nothing.
	 */
	private final Handler handler_error_captura = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
	
		
	//Constants
	protected static final int NONE = 0;
	protected static final int DRAG = 1;
	protected static final int ZOOM = 2;
	/**
	 * Pause between animation frames, so 6 frames play in about 6 seconds.
	 */
	protected static final int TIEMPOANIM = 1000; // en ms
	protected static final String PUBLI_NORMAL = "300550531";
	protected static final String PUBLI_LARGE = "165670537";
	protected static final String PUBLI_SMALL = "553603615";
	// Preferencias
	protected static int numhores = 3;
	// Strings
	protected static String URI_FORM_ADRESS;
	protected static String URI_ABSOLUTE;
	protected static String URI_IMAGES;
	protected static String TITLE_ACTIVITY;
	protected static String hora;

	/**
	 * True until the first refresh finishes; onPostExecute then shifts the picture once and sets
	 * it to false.
	 */
	protected static boolean centrado;
	
	protected static int widthDevice = 0;
	
	// Clases para mover
	protected static int mode = NONE;
	/**
	 * matrix is the transform on screen; savedMatrix is a copy taken when a gesture starts. Each
	 * move restarts from that copy, so offsets and scales are not compounded event by event.
	 */
	protected Matrix matrix = new Matrix();
	protected Matrix savedMatrix = new Matrix();
    // Variables para remate
    protected PointF start = new PointF();
    protected PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began, the denominator of the zoom ratio.
     */
    protected float oldDist = 1f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numImagenes = numhores*2;
		
		URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";
		
		TITLE_ACTIVITY = getString(R.string.s_titulo_satAdapter);
		
		// Pantalla completa
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Pongo el layout
		setContentView(R.layout.radarsat);
		
		// Recibo los datos del usuario
 		settings = getSharedPreferences("perfil", MODE_PRIVATE);
 		
 		// getInt returns 0 when the key has never been stored.
 		np = String.valueOf(settings.getInt("np", 0));
 		
 		// "dps": density pixels for scale image
		density = getResources().getDisplayMetrics().density;
		centrado = true;

		// The cache is only null the first time, because the field is static.
		if(mImageCache == null)
			// Creamos la cache para las imagenes
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		
		setTitle(TITLE_ACTIVITY);
		
		// Empezamos a mirar las animaciones
		isShowingAnimation = false;
		
		mapa = (ImageView) this.findViewById(R.id.mapa);
		ibtnPlay = (ImageButton) this.findViewById(R.id.btnPlay);
		ibtnRefresh = (ImageButton) this.findViewById(R.id.btnRefresh);
		btnFavorito = (ImageButton) this.findViewById(R.id.btnFavorito);
		
		
		// Each tap is tracked and then, only when a network is up, starts a new Refresh. An
		// AsyncTask can run only once, so every refresh needs a fresh instance.
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Sat", LOG_TAG+np, 1);
				if(isOnline()){
					try {
						if(refreshThread != null) {
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						} else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					} catch(Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				} else {
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}});

	
		
		// The flag is set before the thread starts, so repeated taps during playback do not start
		// a second animation. mostrarAnimacion clears it when it ends.
		ibtnPlay.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				if(listaImagenes != null) {
					if(!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.d(LOG_TAG, "No hay imagenes que mostrar");
				}
			}});
		
		// One finger drags the picture and two fingers pinch-zoom it around their midpoint. The
		// event is always consumed.
		mapa.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
	            // ACTION_MASK removes the pointer-index bits, so a second finger's
	            // ACTION_POINTER_DOWN matches whatever its index.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                // PRIMERO PULSADO
	            case MotionEvent.ACTION_DOWN:
	                savedMatrix.set(matrix);
	                start.set(event.getX(), event.getY());
	                mode = SatAdapter.DRAG;
	                break;
	                // SOLTADO
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP:
	                mode = SatAdapter.NONE;
	                break;
	                // PRIMERO TOCADO CON DOS DEDOS
	            case MotionEvent.ACTION_POINTER_DOWN:
	                oldDist = spacing(event);
	                // Fingers closer than 12 px do not start a zoom, because a tiny starting
	                // distance would make newDist/oldDist jump wildly.
	                if (oldDist > 12f) {
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = SatAdapter.ZOOM;
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == SatAdapter.DRAG) { 
	                	matrix.set(savedMatrix);
	                	// Example: down at (100,200) and moved to (130,180) translates the saved
	                	// matrix by (30,-20).
	                	matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); 
	                }
	                else if (mode == SatAdapter.ZOOM) {
	                    float newDist = spacing(event);
	                    if (newDist > 12f) {
	                        matrix.set(savedMatrix);
	                        // Example: fingers 100 px apart at the start and 150 px now give a
	                        // scale of 1.5 around mid.
	                        float scale = (newDist / oldDist);
	                        matrix.postScale(scale, scale, mid.x, mid.y); // ADQUIERO EL NUEVO TAMAÑO
	                    }
	                }
	                break;
	            }
	 
	            view.setImageMatrix(matrix); // DIBUJO
	            return true; // INDICO QUE EL EVENTO SE HA CONSUMIDO
	        }
	 
	        private float spacing(MotionEvent event) { // DEVUELVO LA DISTANCIA ENTRE LOS DOS PUNTOS TOCADOS
	           float x = event.getX(0) - event.getX(1);
	           float y = event.getY(0) - event.getY(1);
	           // Euclidean distance between the first two pointers; offsets of 3 and 4 give 5.
	           return FloatMath.sqrt((x * x) + (y * y));
	        }
	 
	        private void midPoint(PointF point, MotionEvent event) { // Punto medio entre los dos dedos
	           float x = event.getX(0) + event.getX(1);
	           float y = event.getY(0) + event.getY(1);
	           point.set(x / 2, y / 2);
	        }
		});
		
		// Starts the first load as if the user had tapped, with the same online check and
		// tracking.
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
		// The list is emptied and set to null; the next Refresh creates a new one.
		if(listaImagenes!=null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the Refresh background thread. It performs a blocking GET of URI_ABSOLUTE and leaves
	 * its result in listaImagenes instead of a return value. The number of frames kept comes from
	 * the numImagenes field.
	 */
	public void solicitarDirecciones(int numhores) {
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {
			public String handleResponse(HttpResponse response)
			{
				String respuesta = null;
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200 leaves the list untouched and shows the "no images"
				// toast.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();	
					try{
						// Each response gets a new frame list and URL list, replacing the old
						// ones.
						if(!listaImagenes.isEmpty()) {
							listaImagenes = null;
						}			
						listaImagenes = new ArrayList<Imagen>();
						listaURL = new ArrayList<String>();
						// Empezamos la busqueda de imagenes
						BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));  
						String linea = null;	
						try {
							while((linea = br.readLine()) != null){
								// Si se trata de una linea que contenga la url a una imagen recortamos la informacion que necesitamos 
								if(linea.contains(URI_IMAGES) && !linea.contains(URI_IMAGES+"i")){	
									// Recorto solo la parte de la imagen que necesito				
									String direccion = linea.substring(linea.indexOf("/"), linea.indexOf("jpg")+3);
									// Le agrego la parte restante de la url para navegar
									direccion = URI_FORM_ADRESS + direccion;
									// Guardo la imagen para capturarla luego
									listaURL.add(direccion);
								}
							}
							if(listaURL.isEmpty()){
								// No he capturado ninguna imagen de la web
								handler_error_captura.sendEmptyMessage(0);
							} else {
								Imagen imagen;
								int j = 0;
								// He capturado imagenes! Me quedo con las ultimas numImagenes, o con todas si hay menos
								for(int i = Math.max(0, listaURL.size()-numImagenes); i < listaURL.size(); i++) {
									imagen = new Imagen(listaURL.get(i));
									imagen.setDate(getDateImagen(imagen.getUrl()));
									listaImagenes.add(j,imagen);
									j++;
								}
									
							}
							br.close();
						} catch (IOException e) {
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						} finally {
							// The URL list lives for one response only; it is emptied and dropped
							// once frames are built from it.
							if(!listaURL.isEmpty()) {
								listaURL.clear();
								listaURL = null;
							}
						}
					} catch (IOException e) {
						handler_error_captura.sendEmptyMessage(1);
						e.getStackTrace();
					}
				} else {
					Log.i(LOG_TAG, "Fallo al capturar web, status != 200");	
					handler_error_captura.sendEmptyMessage(0);
				}
				// Always null; the only output is the new listaImagenes.
				return respuesta;
			}
		};
		try{
    		// execute blocks until the response handler returns, and an exception thrown in the
    		// handler arrives at the catches below.
    		DefaultHttpClient httpClient = new DefaultHttpClient();
    		HttpGet httpMethod = new HttpGet(URI_ABSOLUTE); // Enviada con GET	
    		httpClient.execute(httpMethod, responseHandler);
		} catch(ClientProtocolException cpe) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			cpe.getStackTrace();
		} catch (IOException ioe) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con ioException");
			if(listaImagenes!=null && !listaImagenes.isEmpty()) {
				listaImagenes.clear();
				listaImagenes = null;
			}
			ioe.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
			handler_error_captura.sendEmptyMessage(1); // Fallo General
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	/**
	 * Makes sure each frame has a disk-cached copy, one at a time on the calling background
	 * thread. Any exception empties the list, so nothing is shown from a partial load.
	 */
	protected void solicitarImagenes() {
		try {
			for(Imagen img: listaImagenes) {
				cogerFoto(img);
			}	
		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}
	
	/**
	 * Returns true when the frame is already in the disk cache or was just downloaded. A bitmap
	 * read here only proves the frame exists, so it is recycled at once, and drawing decodes it
	 * again later.
	 */
	protected Boolean cogerFoto(Imagen img) {
		Boolean capturada = false;
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f =null;
		if(mImageCache != null)
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		if(bitmap == null)
			f = downloadBitmap(getApplicationContext(), url);
		if(bitmap != null || f!=null) {
			img.setDate(getDateImagen(url));
			// Writes the element back at its own position after its date has been set again.
			listaImagenes.set(listaImagenes.indexOf(img), img); // Actualizo la lista de imagenes
			capturada = true; // Indico que capturada con exito
		}
		if(bitmap != null)
			bitmap.recycle();
		return capturada;
	}

	/**
	 * A background thread posts indices 0 to size-1 at one-second intervals and leaves the drawing
	 * to the handler. The size is read again on each pass, and an exception such as a list set to
	 * null ends playback and clears the flag.
	 */
	protected void mostrarAnimacion() {
		Thread threadAnimacion = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < (listaImagenes.size()); i++) {						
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
					isShowingAnimation = false;
				}
				
				isShowingAnimation = false;
			}
		};
		threadAnimacion.start();
	}
	
	/**
	 * Asks the handler for the last index, which holds the newest frame; an empty or null list
	 * does nothing.
	 */
	protected void mostrarUltimaImagen() {
		 try {
			 if(listaImagenes!=null && !listaImagenes.isEmpty()) {
					
					handler_actualiza_mapa.sendEmptyMessage((listaImagenes.size()-1));
			 
			}
		 } catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		 }				
	}
	
	/**
	 * Scales both axes by the same ratio, so the bitmap's height matches the given height and its
	 * width follows the aspect ratio. Example: a 480x480 bitmap for a height of 960 gives a ratio
	 * of 2 and a 960x960 result. On failure the input bitmap is returned.
	 */
	protected Bitmap resize(float dps, float width, float height, Bitmap imagenmapa) {
		 float ratio = height / imagenmapa.getHeight();	
		 Matrix matrixmapa = new Matrix();
		 matrixmapa.postScale(ratio, ratio);
		 try{
			 imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);	
		 } catch (OutOfMemoryError out) {
			 System.out.println("Error de memoria");
			 out.getStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return imagenmapa;
	}

	/**
	 * Opens the disk cache on each call. On a hit it returns the cached file without touching the
	 * network; on a miss it writes the response body to the file the cache maps the URL to. It
	 * returns null on failure.
	 */
	protected File downloadBitmap(Context context, String urlString) {
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File(cache.createFilePath(urlString));
		if (cache.containsKey(urlString))
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		else {
		    Log.d(TAG, "downloadBitmap - downloading - " + urlString);
		    HttpURLConnection urlConnection = null;
		    BufferedOutputStream out = null;
		        try {
		            final URL url = new URL(urlString);
		            urlConnection = (HttpURLConnection) url.openConnection();
		            final InputStream in = new BufferedInputStream(
		                    urlConnection.getInputStream(), 8192);
		            // The download is streamed straight into the cache file path. If it fails
		            // halfway, the partial file is deleted below.
		            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
		            
		            int b;
		            // Copies one byte at a time, with 8 KB buffers on both sides limiting the real
		            // reads and writes.
		            while ((b = in.read()) != -1)
		              out.write(b);
		            return cacheFile;
		        } catch (final FileNotFoundException fe) {
		        	Log.e(TAG, "Error in downloadBitmap - " + fe);
		        	fe.printStackTrace();
		        	handler_error_captura.sendEmptyMessage(1);
		        }
		        catch (final IOException e) {
		            // A partial file would later be taken for a cached frame.
		            cacheFile.delete();
		            Log.e(TAG, "Error in downloadBitmap s- " + e);
		        } finally {
		            // The connection is closed and the output flushed and closed on every path,
		            // including after the return inside try.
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
		    return null;
		}
		return cacheFile;
	}

	protected Date getDateImagen(String direccion) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm"); // formato por defecto
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Tema zonas horarias
		String direccion_aux;
		direccion_aux = direccion.replace("@", "_");
		direccion_aux = direccion_aux.replace("h","_");
		// Expects a URL whose timestamp begins with "20" and ends with "m.jpg"; after '@' and 'h'
		// become '_', the cut text must read yyyy_MM_dd_HH_mm. A URL without either marker makes
		// substring throw instead of returning null.
		direccion_aux = direccion_aux.substring(direccion_aux.indexOf("20"), direccion_aux.indexOf("m.jpg"));
		Date date;
		try {
			date = sdf.parse(direccion_aux);
		} catch (ParseException e) {
			e.printStackTrace();
			date = null;
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
		return date;
	}
	
	/**
	 * No time zone is set, so a time parsed as UTC is shown in the device's default zone.
	 */
	protected String getHoraImagen(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}
	
	/**
	 * True only when there is an active network that is connected or connecting.
	 */
	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null){
			if(cm.getActiveNetworkInfo().isConnectedOrConnecting()){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}         
	}
	
	/**
	 * Holds a progress dialog while frames load. The dialog is created with the task on the UI
	 * thread, and onDestroy reaches it through the dialog field.
	 */
	protected class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(SatAdapter.this);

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
		protected Void doInBackground(String... params) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				// The list can be null after onDestroy, so it is created again before use.
				if(listaImagenes == null) {
					listaImagenes = new ArrayList<Imagen>();
		        }
				if(!listaImagenes.isEmpty())
					listaImagenes.clear();	
				// solicitarDirecciones puts in a new listaImagenes, and solicitarImagenes then
				// fills the cache for that new list.
				solicitarDirecciones(numhores);
				solicitarImagenes();
			} catch (Exception e1) {
				e1.printStackTrace();			
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// Cierra el dialog
			dialog.dismiss();
			// Only after the first finished refresh: the picture shifts left by a fifth of the
			// view width, for example -100 px for a 500 px view.
			if(centrado){
				matrix.postTranslate(-(mapa.getWidth()/5), 0); // POINT 1 XY
				mapa.setImageMatrix(matrix); // POINT 1
				centrado = false;
			}	
			// If the newest frame is not cached, the handler downloads it and draws it when the
			// download finishes.
			mostrarUltimaImagen();
		}
	}

	/**
	 * Only DELETE_CACHE builds a dialog; any other id returns null. Confirming clears both image
	 * caches and shows a toast, and cancelling does nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DELETE_CACHE:
				dialog = new AlertDialog.Builder(SatAdapter.this)
				.setIcon(R.drawable.ic_menu_delete)
				.setTitle(R.string.s_alert_dialog_two_buttons_title)
				.setMessage(R.string.s_alert_dialog_delCache)
				.setPositiveButton(R.string.s_alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mImageCache!=null) {
							mImageCache.clearCaches();
							Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
						}
					}
				}
				)
				.setNegativeButton(R.string.s_alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}
				)
				.create();
				break;
		}
		return dialog;
	}
	
}

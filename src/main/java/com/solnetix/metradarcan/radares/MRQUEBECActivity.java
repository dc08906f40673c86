/*
 * Shows an animated radar composite: a background refresh downloads a web page, pulls the GIF
 * frame paths out of its HTML, downloads each frame into a disk cache and dates it from its file
 * name. A UI-thread Handler then draws a chosen frame, scaled to the view and titled with its
 * time. The static frame list is shared by the refresh task, the animation thread and that
 * Handler; worker threads reach the screen only by posting a frame index or an error code to a
 * Handler. One Matrix carries the user's pan and pinch-zoom, and a tap opens a list that launches
 * another radar activity.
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
import java.text.DateFormat;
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

public class MRQUEBECActivity extends TrackedActivity {
	
	/**
	 * Opened in onCreate from the "perfil" preferences; here it is only read for the "np" value.
	 */
	static SharedPreferences settings;
	private String LOG_TAG = getClass().getName();
	
	/**
	 * Page fetched by solicitarDirecciones; each line of its HTML is scanned for the two path
	 * prefixes below.
	 */
	public static final String URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id=QUE";
	/**
	 * Matched paths are relative, so URI_FORM_ADRESS is put in front of them to build the download
	 * URL.
	 */
	private static final String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_QUE/COMPOSITE_QUE_PRECIP_SNOW_";
	private static final String URI_Ultima_Imagen = "/data/radar/detailed/temp_image/COMPOSITE_QUE/COMPOSITE_QUE_PRECIP_RAIN_";
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";
	
	/**
	 * Delay in milliseconds between animation frames, so six frames play in about six seconds.
	 */
	private static final int TIEMPOANIM = 1000;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_LIST and
	 * DELETE_CACHE must stay distinct.
	 */
	private static final int DIALOG_LIST = 1;
	/**
	 * Values stored in mode by the touch listener.
	 */
	static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    private static final int DELETE_CACHE = 0;
    
    private ImageButton ibtnPlay;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	private ImageButton ibtnSave;
	private static String hora;
	
	/**
	 * Shared across threads and static, so it outlives one activity instance; it is set to null in
	 * onDestroy and on an IOException, and doInBackground recreates it. Index 0 is the frame shown
	 * after a refresh and the last one the animation shows.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	public static ArrayList<String> listaURL;
	/**
	 * Guards the play button so a second tap cannot start a second animation thread; the thread
	 * clears it when it ends.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * The most recently started refresh, kept so onDestroy can cancel it and close its progress
	 * dialog.
	 */
	private static Refresh refreshThread;
	private static int numhores;
	/**
	 * True until the first frame is drawn; the vertical centering offset is applied only once per
	 * onCreate.
	 */
	private static boolean centrado;
	private static float desplazamiento;
	/**
	 * Profile number read as text and appended to the analytics label.
	 */
	private static String np;
	private static float density;
	private static final String TAG = "ImageFetcher";
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Cap of 10 MiB (10,485,760 bytes) for the disk cache opened in downloadBitmap.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10;
	/**
	 * Created in onCreate; the Handler reads frames from it, first from memory and then from disk.
	 */
	private static ImageCache mImageCache;
    /**
     * View size read in the Handler just before each frame is scaled, so it follows the current
     * layout.
     */
    private int width;
    private int height;
    
    // These matrixes will be used to scale points of the image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    
    // The 3 states (events) which the user is trying to perform
    int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger distance when the second finger goes down; a zoom scales by newDist / oldDist.
     */
    float oldDist = 1f;
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window flags are set before setContentView so the layout is laid out fullscreen.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        						 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.radarlandscape);
    	
    	settings = getSharedPreferences("perfil", MODE_PRIVATE);   	
    	np = String.valueOf(settings.getInt("np", 0));
    	
    	density = getResources().getDisplayMetrics().density;
        // Reset so the first frame drawn by this instance is centred vertically.
        centrado = true;
        	
        // The frame cache lives in the IMAGE_CACHE_DIR directory, the same directory
        // downloadBitmap writes into.
        mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
        
	    setTitle(getString(R.string.s_tituloMRQuebec));
        isShowingAnimation = false;
        mapa = (ImageView) findViewById(R.id.mapa);
	    ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
	    ibtnSave = (ImageButton) findViewById(R.id.btnSave);
	    ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
	    // Cleared so no time from an earlier instance shows before the first frame.
	    hora = "";
	    
	    ibtnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The save button opens the confirm dialog that clears the image caches.
				showDialog(DELETE_CACHE);
			}
		});
        
        ibtnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new animation starts only when none is running; the list is read again when
				// the thread starts.
				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion(); //Thread que envia mesajes al manejador para actualizar imagen
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});
        
        ibtnRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each refresh, including the automatic one at startup, is sent as an analytics
				// event.
				EasyTracker.getTracker().trackEvent("Button Click", "MRQuebec", "Quebec"+np, 1);
				// Without an active or connecting network no request is made and an alert is shown
				// instead.
				if(isOnline()) {
					try{
                    	// Both branches build a new Refresh, because an AsyncTask can be executed
                    	// only once.
                    	if(refreshThread != null) {
                    		refreshThread = null;
                    		refreshThread = new Refresh();
                    		refreshThread.execute();
                    	}
                    	else {
                    		refreshThread = new Refresh();
                    		refreshThread.execute();
                    	}
                    }catch(Exception e){
                    	Log.i(LOG_TAG, "Fallo al cargar imagenes");
                    	e.printStackTrace();
                    }
				}else AlertDialogs.alertDialogs(v.getContext(), 
                						getString(R.string.s_alerta_informacion), 
                						getString(R.string.s_alerta_conexion));
			}
		});
        
        mapa.setOnTouchListener(new  OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				 ImageView view = (ImageView) v;
	                // Handle touch events here...
	                switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_DOWN:
	                	// The matrix is saved at touch-down so each move is computed from the
	                	// press point and does not add up.
	                	savedMatrix.set(matrix);
		                start.set(event.getX(), event.getY());
		                mode = DRAG;
	                    break;
	                case MotionEvent.ACTION_POINTER_DOWN:
	                    // Below 12 pixels the fingers are treated as one point; a tiny oldDist
	                    // would make newDist / oldDist huge.
	                    oldDist = spacing(event);
	                    if (oldDist > 12f) {
	                        savedMatrix.set(matrix);
	                        midPoint(mid, event);
	                        mode = ZOOM;
	                    }
	                    break;
	                case MotionEvent.ACTION_UP:
	                	// A drag that ends where it started counts as a tap and opens
	                	// the radar list.
	                	if(mode == DRAG && (event.getX()-start.x)==0 && (event.getY()-start.y)==0) {
	                		showDialog(DIALOG_LIST);
	                	}
	                    // sigue en ACTION_POINTER_UP
	                case MotionEvent.ACTION_POINTER_UP:
	                    mode = NONE;
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                	if (mode == DRAG) {
		                	// Starting from the saved matrix makes the offset equal to the whole
		                	// finger travel since touch-down.
		                	matrix.set(savedMatrix);
		                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                	}
	                    else if (mode == ZOOM) {
	                        float newDist = spacing(event);
	                        if (newDist > 12f) {
	                            matrix.set(savedMatrix);
	                            // Fingers 100 pixels apart that spread to 150 give a scale of 1.5
	                            // about the midpoint saved at the second touch.
	                            float scale = (newDist / oldDist);
	                            matrix.postScale(scale, scale, mid.x, mid.y);
	                        }
	                    }
	                    break;
	                }
	                // Perform the transformation
	                view.setImageMatrix(matrix);
	                return true; // indicate event was handled
			}
			
			/** Determine the space between the first two fingers */
			private float spacing(MotionEvent event) {
			    float x = event.getX(0) - event.getX(1);
			    float y = event.getY(0) - event.getY(1);
			    // Euclidean distance between the first two pointers.
			    return FloatMath.sqrt(x * x + y * y);
			}
			
			/** Calculate the mid point of the first two fingers */
			private void midPoint(PointF point, MotionEvent event) {
			    float x = event.getX(0) + event.getX(1);
			    float y = event.getY(0) + event.getY(1);
			    point.set(x / 2, y / 2);
			}
			
		});
        
        // Runs the refresh listener by code, so the first load also goes through the connectivity
        // check and analytics event.
        ibtnRefresh.performClick();
	}
	
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			// cancel(true) may interrupt the background download; the dialog is dismissed so it
			// does not outlast the window.
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		
		// The list is static, so it is emptied and released here, and the next refresh rebuilds
		// it.
		if ((listaImagenes != null) && (!listaImagenes.isEmpty())) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Fetches the frame list and the frames off the UI thread while a progress dialog shows, then
	 * shows frame 0.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		
		/**
		 * Built when the task is constructed, which happens in the refresh click handler on the UI
		 * thread.
		 */
		ProgressDialog dialog = new ProgressDialog(MRQUEBECActivity.this);
		
	    protected void onPreExecute() {
            try {
            	 // A missing string resource is caught so the task can still run.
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
			try{
				// The list can be null after onDestroy or after an IOException in
				// solicitarDirecciones.
				if (listaImagenes == null) listaImagenes = new ArrayList<Imagen>();
				
				if (!listaImagenes.isEmpty()) listaImagenes.clear();
				// The addresses must be collected before the downloads, which loop over the list
				// this call fills.
				solicitarDirecciones(numhores); //cargar las direcciones de las imágenes
				solicitarImagenes(); //descargar las imágenes de listaImagenes
			}catch(Exception e){
				// Any failure is swallowed, so onPostExecute still runs and closes the dialog.
				e.printStackTrace();
			}
			return null;
			
		}
		
		protected void onPostExecute(Void result) {
			// After a failed load the list may be empty or null; mostrarUltimaImagen then draws
			// nothing.
			dialog.dismiss();
			mostrarUltimaImagen();
		}
		
    }
	
	/**
	 * Runs a blocking GET on the calling thread, so it must be called from the background task;
	 * its result is only the rebuilt listaImagenes, and failures go to handler_error_captura.
	 */
	public void solicitarDirecciones(int numhores) {
			
		ResponseHandler<String> responseHandler = new  BasicResponseHandler() {
			
			public String handleResponse(HttpResponse response) {
				String line = null;
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					try {
						// The list is replaced with a fresh one, so paths from an earlier refresh
						// do not pile up.
						if (!listaImagenes.isEmpty()) listaImagenes = null;
						listaImagenes = new ArrayList<Imagen>();
						BufferedReader br = new BufferedReader(
															new InputStreamReader(entity.getContent()));
						try {
							while ( (line = br.readLine()) != null ) {
								// The RAIN prefix is checked first, so a line holding both
								// prefixes yields only the RAIN path.
								if (line.contains(URI_Ultima_Imagen)) {
									// The image path runs from the prefix to the first "GIF"
									// after it, plus its three letters; this assumes the GIF
									// extension follows the prefix on the same line.
									String str = line.substring(line.indexOf(URI_Ultima_Imagen), line.indexOf("GIF", line.indexOf(URI_Ultima_Imagen))+3);
									// For example
									// "/data/.../COMPOSITE_QUE_PRECIP_RAIN_2012_05_14_18_30.GIF"
									// becomes an absolute URL on URI_FORM_ADRESS.
									String direccion = URI_FORM_ADRESS + str;
									// A path repeated in the HTML is kept once, at the position
									// where it first appears.
									Boolean contiene=false;
									for(Imagen i : listaImagenes){
										if (i.getUrl().equals(direccion)) contiene=true;
									}
									if (!contiene) listaImagenes.add(new Imagen(direccion));
									
								} 
								else if (line.contains(URI_ANTERIORES)){ 
									String str = line.substring(line.indexOf(URI_ANTERIORES), line.indexOf("GIF", line.indexOf(URI_ANTERIORES))+3);
									String direccion = URI_FORM_ADRESS + str;
									Boolean contiene=false;
									for(Imagen i : listaImagenes){
										if (i.getUrl().equals(direccion)) contiene=true;
									}
									if (!contiene) listaImagenes.add(new Imagen(direccion));
								}
							}
							br.close();
							
							// The first path collected from the page is dropped from the frame
							// list.
							if (!listaImagenes.isEmpty()) listaImagenes.remove(0);
						} catch (IOException e) {
							// Code 1 shows the "not available" toast; code 0 at the non-200 branch
							// shows the "no images" toast.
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
			DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
			client.execute(httpMethod, responseHandler);
			
		} catch (ClientProtocolException e) {
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} catch (IOException e) {
			handler_error_captura.sendEmptyMessage(1);
			e.getStackTrace();
			Log.i(LOG_TAG, "Fallo con ioException");
			// On an I/O failure the partial list is released, so doInBackground's later download
			// loop has nothing to fetch.
			if ((listaImagenes != null) && (!listaImagenes.isEmpty())) {
				listaImagenes.clear();
				listaImagenes = null;
			}
		}catch (Exception e) {
			handler_error_captura.sendEmptyMessage(1);
			e.getStackTrace();
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	/**
	 * Any exception while fetching clears the whole list, so no frames are shown for that refresh.
	 */
	private void solicitarImagenes(){
		
		try {
			// cogerFoto replaces elements with set, which is not a structural change, so this
			// for-each loop does not fail.
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}
		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
		
	}
	
	/**
	 * Uses the disk cache first and downloads only on a miss; returns true when the frame is on
	 * disk either way.
	 */
	private Boolean cogerFoto(final Imagen img) {
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;
		
		if (mImageCache != null) bitmap = mImageCache.getBitmapFromDiskCache(url);
		
		if (bitmap == null) {
			f = downloadBitmap(getApplicationContext(), url);
		} 
		if ((bitmap != null) || (f != null)) {
				// The date comes from the URL text, not from the image.
				img.setDate(getDateImagen(url));
				// indexOf uses equals, so the frame is written back at its own position.
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada = true;
			
		} 
		// The decoded bitmap only proves the frame is cached; it is recycled at once to free its
		// pixels.
		if (bitmap != null) bitmap.recycle();
		
		return capturada;
		
	}
    
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DELETE_CACHE:
        	dialog = new AlertDialog.Builder(MRQUEBECActivity.this)
				.setIcon(R.drawable.ic_menu_delete)
	            .setTitle(R.string.s_alert_dialog_two_buttons_title)
	            .setMessage(R.string.s_alert_dialog_delCache)
	            .setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                   if (mImageCache != null) {
	                	   // Nothing happens when the cache was never created; the toast appears
	                	   // only after a clear.
	                	   mImageCache.clearCaches();
	                	   Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
	                   }
		               
	                }
	            })
	            .setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {

	                }
	            })
	            .create();
        	
        	break;
        	
        case DIALOG_LIST:
        	dialog = new AlertDialog.Builder(MRQUEBECActivity.this)
	        	.setTitle(R.string.s_title_dialog_regQuebec)
	        	.setItems(R.array.select_dialog_regQuebec, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// The intent is built for every item but started only in the numbered
			            	// cases.
			            	Intent intent = new Intent(getApplicationContext(), DopQueActivity.class);
			                switch(which) {
			                	case 1:  intent.putExtra("doppler", "WBI");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloBritt));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 2:  intent.putExtra("doppler", "WKR");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloKing_City));
			                			 startActivity(intent);
			                			 break;
			                	
			                	case 3:  intent.putExtra("doppler", "XLA");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloLandrienne));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 4:  intent.putExtra("doppler", "XFT");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloFranktown));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 5:  intent.putExtra("doppler", "WMN");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloMcGill));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 6:  intent.putExtra("doppler", "WVY");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloVilleroy));
			                			 startActivity(intent);
			                			 break;
			                	case 7:  intent.putExtra("doppler", "WMB");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloLac_Castor));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 8:  intent.putExtra("doppler", "XAM");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloVal_dIrene));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	case 9:  intent.putExtra("doppler", "XNC");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloChipman));
			                			 startActivity(intent);
			                			 break;

			                	case 10: intent.putExtra("doppler", "XGO");
			                			 intent.putExtra("typeradar", "PRECIP");
			                			 intent.putExtra("lugar", getString(R.string.s_tituloHalifax));
			                			 startActivity(intent);
			                			 break;
			                			 
			                	default:
			                		 	 break;
			                }
		            }
			        })
	        	.create();
        	
        	break;
        }
        
        return dialog;
    }
	
	private void mostrarAnimacion() {
		
		// Sends indices from the last frame down to 0, one per TIEMPOANIM; six frames give 5, 4,
		// 3, 2, 1, 0 over about six seconds.
		final Thread animacion = new Thread() {
    		public void run() {
    			try{
    				// The size is read once; if the list is nulled meanwhile, the
    				// NullPointerException is caught and the flag is reset.
    				for (int numdirecciones = listaImagenes.size()-1; numdirecciones >= 0; numdirecciones--) {
	    				handler_actualiza_mapa.sendEmptyMessage(numdirecciones);
	    				try {
	    					this.sleep(TIEMPOANIM);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				} catch (Exception e){
	    					e.printStackTrace();
	    				}
    				} // Fin for
    			}catch(Exception e){
    				Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
    				e.printStackTrace();
    				isShowingAnimation = false;
    			}
				
				isShowingAnimation = false;
			}
    	}; //Fin Thread animacion

    	animacion.start();
    	
	}
	
	/**
	 * Draws frame 0 through the Handler; an empty or null list leaves the current image in place.
	 */
	private void mostrarUltimaImagen() {
		
		if(!((listaImagenes == null) || listaImagenes.isEmpty())) {
			try {
				handler_actualiza_mapa.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}
	}
	
    /**
     * Created on the UI thread with the activity, so handleMessage runs there; msg.what is the
     * frame index.
     */
    private final Handler handler_actualiza_mapa = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		try {
    			if (!listaImagenes.isEmpty()) {
	    			Imagen imagen = listaImagenes.get(msg.what);
	    			String url = imagen.getUrl();
	    			// Memory is checked before disk, because a disk read decodes the file again.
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
			    				File f = downloadBitmap(getApplicationContext(), url);
			    				if (f != null) {
			    					imagenmapa = mImageCache.getBitmapFromDiskCache(url);
			    					// The freshly decoded frame goes into the cache, so the next
			    					// message finds it without touching disk.
			    					if (imagenmapa != null) mImageCache.addBitmapToCache(url, imagenmapa);
			    				}
	    						// The index is sent again only when a frame was obtained, so a
	    						// failed download shows nothing and does not retry in a loop.
	    						if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
	    					}
	    				}.start();
	    			}
	    			
	    			// When the frame had to be downloaded, imagenmapa is still null here and this
	    			// call draws nothing.
	    			if (imagenmapa != null) {
	    				 width = mapa.getWidth();
	    			     height = mapa.getHeight();
	    			     try {
	    			    	 // On OutOfMemoryError the unscaled frame is drawn.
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
		    			     // For example the title becomes "14:30 - " followed by the radar
		    			     // name.
		    			     setTitle(hora+" - "+getString(R.string.s_tituloMRQuebec));
		    			    		 
		    			     mapa.setImageBitmap(imagenmapa);
		    			     if (centrado) {
		    			    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.RlayoutImagen1);
		    			    	// With a 720-pixel layout and a 1059-pixel-high frame the offset
		    			    	// is (720 - 1059) / 2 = -169.5, shifting the image up.
		    			    	desplazamiento = ((float) rl.getHeight()-imagenmapa.getHeight())/2;
		    			    	// The offset is added to the matrix, on top of any pan or zoom
		    			    	// already made.
		    			    	matrix.postTranslate(0, desplazamiento);
		    			    	mapa.setImageMatrix(matrix);
		    			    	centrado= false;
		    			     }
	    			     }
	    			     
	    			}
    			}
			} catch (IndexOutOfBoundsException i) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				i.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
    		
    	};
    };
    
    /**
     * Lets worker threads raise toasts, which must be shown on the UI thread this Handler is bound
     * to.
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
    		
    	};
    };
    
    private Date getDateImagen(String direccion) {
    	DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    	// File names carry UTC times, so the parser is fixed to UTC rather than the device zone.
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
    	// The timestamp is cut from the first "20" in the URL up to the character before "GIF",
    	// so a name like ..._2012_05_14_18_30.GIF yields "2012_05_14_18_30" for the
    	// yyyy_MM_dd_HH_mm pattern, read as UTC.
    	String str = direccion.substring(direccion.indexOf("20") , direccion.indexOf("GIF")-1);
    	// Stays null when parsing fails; the Handler tries to date the frame again before drawing
    	// it.
    	Date date = null;
		try { 
			date = df.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
    	
    	return date;
    }
    
    private String getHoraImagen(Date date) {
    	// Formats in the device's default zone, so 18:30 UTC shows as 14:30 on a device at UTC-4.
    	DateFormat df = new SimpleDateFormat("HH:mm");
    	return df.format(date);
    }
    
    /**
     * Scales uniformly so the frame fills the view's longer side; a 1280x720 view and a 580x480
     * frame give 1280 / 580, about 2.207, and a 1280x1059 result.
     */
    public  Bitmap resize( float density, float width, float height, Bitmap imagenmapa) {
		
   	  	float scaleWidth;
   	  	float scaleHeight;
   	  	
   	  if (width > height) {
  		scaleWidth = width / imagenmapa.getWidth();
  		scaleHeight = scaleWidth;
   	  } else {
   		scaleHeight = height / imagenmapa.getHeight();
   		scaleWidth = scaleHeight;
   	  }
   	  
   	  Matrix matrixmapa = new Matrix();
   	  matrixmapa.postScale(scaleWidth, scaleHeight);
		
      try{
    	 // Filtering smooths the enlarged pixels; on OutOfMemoryError the unscaled bitmap is
    	 // returned.
    	 imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);
      }catch (OutOfMemoryError out) {
          System.out.println("Error de memoria");
          out.getStackTrace();
      }catch(Exception e){
    	  e.printStackTrace();
      }
      
      return imagenmapa;
   }
    
    /**
     * Returns the cache file for the URL, downloading it on a miss, or null when the download
     * fails.
     */
    public File downloadBitmap(Context context, String urlString) {
        // The cache is opened on every call, in the same directory and with the same size cap as
        // mImageCache.
        final DiskLruCache cache = DiskLruCache.openCache(context, 
        		DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE);
        // The file path comes from the URL, so a frame downloaded once is found again on the next
        // call.
        final File cacheFile = new File(cache.createFilePath(urlString));
        File resultado;

        if (cache.containsKey(urlString)) {
            Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
            resultado = cacheFile;
            
        } else {
            Log.d(TAG, "downloadBitmap - downloading - " + urlString);
            HttpURLConnection urlConnection = null;
            BufferedOutputStream out = null;
            
            try {
                final URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Bytes are copied one at a time through 8 KB buffers on both streams.
                final InputStream in =  new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
                out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);
                
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                // The finally block still runs before the return completes, so the output is
                // flushed and closed before the caller reads the file.
                return cacheFile;
            } catch (final FileNotFoundException e) {
                Log.e(TAG, "Error in downloadBitmap - " + e);
                e.printStackTrace();
                // HttpURLConnection throws FileNotFoundException for a missing page; the user sees
                // the "not available" toast.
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
            return null;
        }
        

        return resultado;
    }
    
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // An absent active network, as in airplane mode, counts as offline; a connecting network
        // counts as online.
        if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
}

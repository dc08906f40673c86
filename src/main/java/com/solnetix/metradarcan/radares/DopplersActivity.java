/*
 * Shows radar frames for one station chosen through intent extras. It fetches the station's page,
 * collects the distinct rain or snow frame URLs it references, downloads each frame with overlay
 * parameters into a disk cache, shows frame 0, and can step through every frame as an animation.
 * onCreate builds the URL pieces into static fields and clicks refresh. The Refresh task then runs
 * solicitarDirecciones and then solicitarImagenes off the UI thread, and onPostExecute shows the
 * result. The static listaImagenes list is shared by that task, the animation thread and two
 * handlers that run on the UI thread. One Matrix carries the touch pan and pinch-zoom.
 */
package com.solnetix.metradarcan.radares;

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

public class DopplersActivity extends TrackedActivity{
	/**
	 * Touch modes held in mode: NONE between gestures, DRAG with one finger down, and ZOOM once a
	 * second finger lands far enough from the first.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Each frame URL is this prefix plus the image path cut from the page; downloadBitmap then
	 * appends the overlay parameters to it.
	 */
	private static final String URI_FORM_ADRESS="http://www.weatheroffice.gc.ca/radar/image.php?base=";	
    private static final String IMAGE_CACHE_DIR = "images";
    private static final String TAG = "ImageFetcher";
    /**
     * Milliseconds each animation frame stays on screen before the next index is sent.
     */
    private static final int TIEMPOANIM=1000;
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Set in onCreate before the first refresh starts, then used by cogerFoto, the display handler
     * and the delete-cache dialog.
     */
    private static ImageCache mImageCache;
    private static String hora;
    private String LOG_TAG=getClass().getName();
    private ImageView mapa;
    private ImageButton ibtnPlay;
    private ImageButton ibtnSave;
    private ImageButton ibtnRefresh;
    private static float density;
    private int width;
    private int height;
    public static ArrayList<String> listaURL;
	/**
	 * True until the first refresh finishes; onPostExecute then shifts the map left once and
	 * clears it, so later refreshes keep the user's pan and zoom.
	 */
	private static boolean centrado=false;
	private  static Refresh refreshThread;
    /**
     * Stops a second animation thread from starting while one runs; the animation thread clears it
     * when it ends or fails.
     */
    public static boolean isShowingAnimation=false;
    private static int widthDevice;
	static SharedPreferences settings;
	private static String np;
	private static final int DELETE_CACHE = 0;
	static Rect bordes;
	/**
	 * One Imagen per distinct frame URL, in the order the page first mentions them. The refresh
	 * replaces it, the handler reads it by index, and onDestroy or an I/O failure sets it to null.
	 */
	private static List<Imagen> listaImagenes=new ArrayList<Imagen>();
	private static int numhores=3;
	private static String doppler=null;
	private static String typeradar=null;
    private static String URI_Ultima_Imagen=null;
	private static String lugar=null;
	private static String URI_ROADS=null;
	private static String URI_CIRCLE=null;
	private static String URI_DEF_CITIES=null;
	private static String URI_MORE_CITIES=null;
	private static String URI_RIVERS=null;
	private static String URI_ROAD_LABELS=null;
	private static String URI_ABSOLUTE=null;
	private static String URI_ANTERIORES=null;
	private static String URI_ANTERIORES_SNOW=null;
	/**
	 * matrix is the live map transform. savedMatrix holds it as it was when the gesture began, so
	 * each move is applied fresh from that base instead of stacking on the last move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the zoom scale is the current spacing
	 * divided by this value.
	 */
	float oldDist = 1f;
	int mode = NONE;

	
	
	/**
	 * Needs the string extras doppler and typeradar, and lugar as a string resource id. A missing
	 * doppler makes the toLowerCase calls below throw a NullPointerException.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
     	doppler=(String)getIntent().getExtras().get("doppler");
     	typeradar=(String)getIntent().getExtras().get("typeradar");
     	lugar=getString(getIntent().getExtras().getInt("lugar"));
    	// Overlay query parameters for each frame request. The radar code is used as given in the
    	// roads path and lower-cased in the other paths.
    	URI_ROADS="&overlays[]=/cacheable/images/radar/layers_detailed/roads/"+doppler+"_roads.gif";
    	URI_CIRCLE="&overlays[]=/cacheable/images/radar/layers_detailed/radar_circle/radar_circle.gif";
    	URI_DEF_CITIES="&overlays[]=/cacheable/images/radar/layers_detailed/default_cities/"+doppler.toLowerCase()+"_towns.gif";
    	URI_MORE_CITIES="&overlays[]=/cacheable/images/radar/layers_detailed/additional_cities/"+doppler.toLowerCase()+"_towns.gif";
    	URI_RIVERS="&overlays[]=/cacheable/images/radar/layers_detailed/rivers/"+doppler.toLowerCase()+"_rivers.gif";
    	URI_ROAD_LABELS="&overlays[]=/cacheable/images/radar/layers_detailed/roads_labels/"+doppler.toLowerCase()+"_labs.gif";
    	URI_ABSOLUTE="http://www.weatheroffice.gc.ca/radar/index_e.html?id="+doppler;
    	// Prefixes searched for in the page HTML. URI_Ultima_Imagen ends with the same path as
    	// URI_ANTERIORES, so any line matching it also contains URI_ANTERIORES.
    	URI_ANTERIORES="/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
    	URI_ANTERIORES_SNOW="/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_SNOW_";
    	URI_Ultima_Imagen="image.php?base=/data/radar/detailed/temp_image/"+doppler+"/"+doppler+"_"+typeradar+"_RAIN_";
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.radarlandscape);
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// Integer kept in the perfil preferences, default 0; here it is only part of the analytics
		// label on refresh.
		np=String.valueOf(settings.getInt("np", 0));
    	density =  getResources().getDisplayMetrics().density;
    	centrado=true;
        // Initialize the image cache
        mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
        setTitle(lugar);
    	isShowingAnimation=false;
        mapa=(ImageView)findViewById(R.id.mapa);
        ibtnPlay=(ImageButton)findViewById(R.id.btnPlay);
        ibtnSave=(ImageButton)findViewById(R.id.btnSave);
        ibtnRefresh=(ImageButton)findViewById(R.id.btnRefresh);
		hora="";
    	
        /* Botones de MENU */
		ibtnSave.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				showDialog(DELETE_CACHE);
			}
		});
    
        // Each click starts a new Refresh. A task already running is not cancelled, only its
        // reference is replaced, so onDestroy can reach only the latest one.
        ibtnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Dopplers", lugar.toString()+' '+np, 1);
				// When offline, an information alert is shown and nothing is fetched.
				if (isOnline()){
					try{
						if (refreshThread!=null){
							refreshThread=null;
							refreshThread=new Refresh();
						    refreshThread.execute(new String[0]);    							
						}
						else{
							refreshThread=new Refresh();
						    refreshThread.execute(new String[0]);	
						}	
					}
					catch(Exception e){
                        Log.i(LOG_TAG,"Fallo al cargar imagenes");
						e.printStackTrace();
					}			
				}
				else{
					AlertDialogs.alertDialogs(
							v.getContext(), 
							getString(R.string.s_alerta_informacion), 
							getString(R.string.s_alerta_conexion));
				}
			}
		});
        
        // The flag is set here on the UI thread before the thread starts, so two quick taps cannot
        // start two animations.
        ibtnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listaImagenes!=null){
			    		if (!isShowingAnimation){
			    			isShowingAnimation=true;
							mostrarAnimacion();
			    		}
			    		Log.d(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});
        
        // Each MOVE rebuilds matrix from savedMatrix plus the total offset or scale since the
        // gesture began. For example, fingers that start 100 px apart and move to 150 px scale the
        // map by 1.5 around their starting midpoint.
        mapa.setOnTouchListener(new OnTouchListener(){
 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        ImageView view = (ImageView) v;
 
		        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
		        // whichever finger caused them.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		          savedMatrix.set(matrix);
		          start.set(event.getX(), event.getY());
		          mode = DRAG;
		          break;
		        case MotionEvent.ACTION_POINTER_DOWN:
		          oldDist = spacing(event);
		          // Spacing of 12 px or less is ignored: with a tiny oldDist, newDist/oldDist
		          // would jump wildly.
		          if (oldDist > 12f) {
		            savedMatrix.set(matrix);
		            midPoint(mid, event);
		            mode = ZOOM;
		          }
		          break;
		        case MotionEvent.ACTION_UP:
		        // Lifting any finger ends the gesture; the finger still down does not drag again
		        // until a new ACTION_DOWN.
		        case MotionEvent.ACTION_POINTER_UP:
		          mode = NONE;
		          break;
		        case MotionEvent.ACTION_MOVE:
		          if (mode == DRAG) {
		            matrix.set(savedMatrix);
		            matrix.postTranslate(event.getX() - start.x, event.getY()
		                - start.y); // create the transformation in the matrix of points
		          } 
		          else if (mode == ZOOM) {
		            float newDist = spacing(event);
		            if (newDist > 12f) {
		              matrix.set(savedMatrix);
		              float scale = newDist / oldDist; // scale factor relative to the initial finger distance
		              matrix.postScale(scale, scale, mid.x, mid.y); // scale with the center of the middle of the scaling operation
		            }
		          }
		          break;
		        }
		        
		        view.setImageMatrix(matrix); // display the transformation on screen
		        return true; // indicate event was handled
		      }
		      /** Determine the space between the first two fingers */
			  private float spacing(MotionEvent event) {
			    float x = event.getX(0) - event.getX(1);
			    float y = event.getY(0) - event.getY(1);
			    return FloatMath.sqrt(x * x + y * y);
			  }
			  /** Calculate the mid point of the first two fingers */
			  private void midPoint(PointF point, MotionEvent event) {
			    float x = event.getX(0) + event.getX(1);
			    float y = event.getY(0) + event.getY(1);
			    point.set(x / 2, y / 2);
			  }
        	
        });
        
        // Starts the first load through the same path as a tap, including the online check and the
        // analytics event.
        ibtnRefresh.performClick();
        
    }
	
	@Override
	public void onDestroy(){
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// A later refresh rebuilds the list, because doInBackground recreates it when it is null.
		if(listaImagenes!=null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes=null;
		}
		super.onDestroy();
	}
	
	/**
	 * Runs the page fetch and the frame downloads off the UI thread behind a progress dialog; its
	 * String parameters are ignored.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
	 /**
	  * Created with the task so that onDestroy can dismiss it through refreshThread.dialog.
	  */
	 ProgressDialog dialog = new ProgressDialog(DopplersActivity.this); 
	 @Override
     protected void onPreExecute(){
		try{
	 		 dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
	 		 // Back dismisses only the dialog. No cancel listener is set, so the task keeps
	 		 // downloading.
	 		 dialog.setCancelable(true);
	 		 dialog.setCanceledOnTouchOutside(false);
	         dialog.show();
	 	}
	 	catch (Resources.NotFoundException nfe){
	 		nfe.printStackTrace();
	 	}
	 }
	 
	 @Override
     protected Void doInBackground(String... urls) {
         Log.i(LOG_TAG, "doInBackground");
         try{

			// The list is null after onDestroy or after an I/O failure in solicitarDirecciones.
			if (listaImagenes==null){
		    	listaImagenes=new ArrayList<Imagen>();
		    }
		    if(!listaImagenes.isEmpty()){
		    	listaImagenes.clear();
		    }
			// The frame addresses must be collected first, because solicitarImagenes walks the
			// list they fill.
			solicitarDirecciones(numhores);
			solicitarImagenes();
         }
         catch(Exception e){
        	 e.printStackTrace();
         }
         return null;  
     }
	 
	 @Override
     protected void onPostExecute(Void unused) {
	 	dialog.dismiss();
	 	// Runs on the first refresh only. For example, a 480 px wide view shifts the image 120 px
	 	// to the left.
	 	if(centrado){
		    matrix.postTranslate(-(mapa.getWidth()/4), 0);
		    mapa.setImageMatrix(matrix);
	    	centrado=false;	    	
	    }
		    // Shows frame 0 with the frame-time title.
		    mostrarUltimaImagen();
     }
	 	
	}
	
	
    /**
     * Blocking GET of the station page. handleResponse runs on this same background thread and
     * reports failures only through handler_error_captura: code 0 when no frame is found or the
     * status is not 200, code 1 on I/O errors. The handler returns null, and the result of execute
     * is not read.
     */
    public void solicitarDirecciones(int numhores){         
            
            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler() {
                public String handleResponse(HttpResponse response)
                        {
                            String line=null;;
                            String direccion=null;
                            String URLimagen=null;
            
                            StatusLine statusLine = response.getStatusLine();
                            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                       try {
                                if(!listaImagenes.isEmpty()){
                                    listaImagenes=null;
                                }
                                // Frames from any earlier load are gone from here on, even if this
                                // page yields none.
                                listaImagenes=new ArrayList<Imagen>();
                                BufferedReader br=new BufferedReader(new InputStreamReader(entity.getContent()));
                                    try {
                                           while ((line = br.readLine()) != null) {   
	                                               // Only the first frame path on each line is taken,
	                                               // since indexOf finds the first match.
	                                               if (line.contains(URI_Ultima_Imagen) || line.contains(URI_ANTERIORES) || line.contains(URI_ANTERIORES_SNOW)){
	                                                   //typeradar not value RAIN or SNOW if respon invalid
	                                                   if(line.contains(URI_ANTERIORES) || line.contains(URI_Ultima_Imagen))
	                                                	   URLimagen=line.substring(line.indexOf(URI_ANTERIORES),line.indexOf("GIF", line.indexOf(URI_ANTERIORES))+3);
	                                                   else
	                                                	   URLimagen=line.substring(line.indexOf(URI_ANTERIORES_SNOW),line.indexOf("GIF", line.indexOf(URI_ANTERIORES_SNOW))+3);
	                                                    direccion=URI_FORM_ADRESS+URLimagen;
	                                                    // A URL seen on several lines is added only once, at
	                                                    // its first position.
	                                                    Boolean contiene=false;
	                                                    for (Imagen i:listaImagenes){
	                                                    	if(i.getUrl().equals(direccion)){
	                                                    		contiene=true;
	                                                    	}
	                                                    }
	                                                    if (!contiene){
			                                                listaImagenes.add(new Imagen(direccion));                                                
	                                                    }
	                                               }	
                                }
                              // If exactly one URL is found, the removal below leaves the list
                              // empty and no toast is shown.
                              if (listaImagenes.isEmpty()){
                                    handler_error_captura.sendEmptyMessage(0);                               	
                              }
                                br.close();
	                            if (!listaImagenes.isEmpty()){
	                            	// Drops the first URL found in the page.
	                            	listaImagenes.remove(0);//para quitar la ultima imagen
	                            }

                            } catch (IOException e) {
                                handler_error_captura.sendEmptyMessage(1);
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            handler_error_captura.sendEmptyMessage(1);
                            e.getStackTrace();
                             }
                }
                else{
                        Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
                        handler_error_captura.sendEmptyMessage(0);
                }
                return null;

                            }
            };             

            try {
	            // Uses the Apache HTTP client for the page, while frames go through
	            // HttpURLConnection in downloadBitmap.
	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpGet httpMethod=new HttpGet(URI_ABSOLUTE);
	            // Execute the GET call and obtain the response
	            client.execute(httpMethod, responseHandler);                   
	            
            } catch (ClientProtocolException e) {
                    handler_error_captura.sendEmptyMessage(1);
                    Log.i(LOG_TAG, "Fallo con protocolo");
                    e.getStackTrace();
            } catch (IOException e) {
                    handler_error_captura.sendEmptyMessage(1);
                    Log.i(LOG_TAG, "Fallo con ioException");
                    if(listaImagenes!=null || !listaImagenes.isEmpty()){
                    	listaImagenes.clear();
                    	listaImagenes=null;
                    }
                    e.getStackTrace();
            }catch (Exception e){
            	e.getStackTrace();
            	handler_error_captura.sendEmptyMessage(1);//error captura -> no dispone de mas imagenes
            	Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
            }
    }
	

    
	/**
	 * Fetches every frame in list order. The first exception clears the whole list, so nothing is
	 * shown for that refresh.
	 */
	private void solicitarImagenes(){
		try{	
			for (Imagen imagen:listaImagenes){
				cogerFoto(imagen);
			}
		}
		catch(Exception e){
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}
	
    /**
     * Makes sure a frame is on disk, from the disk cache or else by download. On success it stamps
     * the frame with the time parsed from its URL, and it returns whether either source worked.
     */
    private Boolean cogerFoto(Imagen img) {
    	Bitmap bitmap=null;
		String url=img.getUrl();
		File f = null;
		Boolean capturada = false;
        
    	if (mImageCache!=null){
    		bitmap = mImageCache.getBitmapFromDiskCache(url);
    	}
        
        if (bitmap == null) {
            f = downloadBitmap(getApplicationContext(), url);
	    }
        if (bitmap!=null || f!= null){
        		img.setDate(getDateImagen(url));
        		listaImagenes.set(listaImagenes.indexOf(img), img);
        		capturada = true;
	    }	
		if (bitmap!=null){
		    // The decoded bitmap only proved the frame exists; recycling frees its pixels now, and
		    // the display handler decodes it again when needed.
		    bitmap.recycle();
		}		
		return capturada;
    }

     
	/**
	 * Sends indices from size-1 down to 0 to handler_actualiza_mapa one second apart, so a run
	 * ends on frame 0, the frame shown after a refresh. For example, six frames send 5, 4, …, 0
	 * over about six seconds. The size is read once at the start.
	 */
	private void mostrarAnimacion() {
		 new Thread() {
			 public void run() {
		    	int numdirecciones=listaImagenes.size()-1;   
                    while(numdirecciones>=0) {
                    try {
                    		handler_actualiza_mapa.sendEmptyMessage(numdirecciones);
                    		numdirecciones--;
                            try {
                                sleep(TIEMPOANIM);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }catch (Exception e){
                            	e.printStackTrace();
                            }
                    }
                    catch (Exception e){
                            Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
                            e.printStackTrace();
                            // Any exception ends the run early and frees the flag for the next
                            // tap.
                            isShowingAnimation=false;
                            break;
                    }
            }
            isShowingAnimation=false;
	}
		}.start();
	}
	
	
	/**
	 * Only queues index 0, so the drawing happens on a later pass of the UI message loop.
	 */
	private void mostrarUltimaImagen(){
		if(listaImagenes!=null && !listaImagenes.isEmpty()){
		    try {
		    	handler_actualiza_mapa.sendEmptyMessage(0);
		    }
		    catch(Exception e){
		          e.printStackTrace();
		          Log.i(LOG_TAG,"Fallo al recargar la imagen");
		    	}
		}
	}
	

	
    /**
     * Takes the frame time from the URL text starting at the first "20" up to the character
     * before "GIF", in the form yyyy_MM_dd_HH_mm. For example, "..._2013_05_04_18_30.GIF" gives
     * 18:30 on 4 May 2013 UTC. Returns null if parsing fails.
     */
    private Date getDateImagen(String direccion){
        Date date=null;
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    	// Parsed as UTC. getHoraImagen formats in the device's default zone, so 18:30 UTC shows as
    	// 14:30 on a device four hours behind UTC.
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	String str=direccion.substring(direccion.indexOf("20"), direccion.indexOf("GIF")-1);
    	try {
			date=sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
    	return date;
    }
    
    private String getHoraImagen(Date date){    	
    	// A null date makes format throw; callers rely on the display handler's catch.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    	return sdf.format(date);
    }

    // Scales the image to the given height, keeping its aspect ratio
  public Bitmap resize(float density, float width, float height, Bitmap imagenmapa) {
    // The factor comes from the height alone and is used on both axes. For example, a 480 px tall
    // frame in an 800 px tall view scales by about 1.67 each way.
    float scaleWidth=height/imagenmapa.getHeight();
    float scaleHeight=scaleWidth; 
	    Matrix matrixmapa=new Matrix();
		// Resize the bit map
	    matrixmapa.postScale(scaleWidth, scaleHeight);
		// Recreate the new Bitmap
		try{
		  imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);
	      }
	      catch (OutOfMemoryError out){
	    	  System.out.println("Error de memoria");
	    	  out.getStackTrace();
	      }
		catch(Exception e){
		  e.printStackTrace();
		}
		return imagenmapa;
	}
  
    
    /**
     * Download a bitmap from a URL and write the content to the disk cache.
     * @param urlString The URL to fetch
     * @return the cached file if successful, null otherwise
     */
    public File downloadBitmap(Context context, String urlString) {
        final DiskLruCache cache;
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        File cacheFile = null;
        try {
            final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
            File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
            // Opens the cache on every call, capped at 10 MB.
            cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
            cacheFile = new File(cache.createFilePath(urlString));
            // The key is the bare frame URL, so a hit returns the existing file without any
            // network access, whatever overlay parameters would be added.
            if (cache.containsKey(urlString)){
                Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
                return cacheFile;
            }
            Log.d(TAG, "downloadBitmap - downloading - " + urlString);
            URL url = new URL(urlString+URI_ROADS+URI_DEF_CITIES+URI_MORE_CITIES+URI_ROAD_LABELS+URI_CIRCLE);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);

            int b=0;
            // Copies one byte per call; the 8 KB buffers on both streams keep this from becoming
            // one system call per byte.
            while((b=in.read())!=-1)
            	out.write(b);
            return cacheFile;
        

            
        } 
        catch(FileNotFoundException fnfe){
        	Log.e(TAG,"Error in downloadBitmap - "+fnfe);
			fnfe.printStackTrace();
			handler_error_captura.sendEmptyMessage(1);//error captura -> no dispone de mas imagenes

        }
        catch (IOException e) {
            // A partial file would later be taken for a cached frame.
            if (cacheFile != null) cacheFile.delete();
            Log.e(TAG, "Error in downloadBitmap s- " + e);
        } 
        finally {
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
    
    /**
    *
    * @return true - online / false - offline
    */
    public boolean isOnline() {
        // Counts connecting as well as connected, so a refresh can start on a link that is still
        // coming up.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
	/**
	 * Android builds this dialog once per id and reuses it on later showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DELETE_CACHE:
        	AlertDialog alertDialog = new AlertDialog.Builder(this)
    			.setIcon(R.drawable.ic_menu_delete)
                .setTitle(R.string.s_alert_dialog_two_buttons_title)
                .setMessage(R.string.s_alert_dialog_delCache)
                .setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Clears only when a cache exists and then confirms with a short toast;
                    	// Cancel simply closes the dialog.
                    	if (mImageCache!=null){
		                    	mImageCache.clearCaches();
		                		Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache , Toast.LENGTH_SHORT).show();
                    	}		          

                    
                    }
                })
                .setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
                dialog = alertDialog;
            	break;
        }
    return dialog;
}
    
    
    /**
     * Shows frame msg.what. It tries the memory cache, then the disk cache, then a download on
     * another thread, which asks for the frame again once it is cached.
     */
    private final Handler handler_actualiza_mapa=new Handler() {
		public void handleMessage(Message msg){
			try{
				// msg.what is a frame index. An index past the end throws
				// IndexOutOfBoundsException, which is caught and only logged.
				if (!listaImagenes.isEmpty()){
					Imagen imagen= listaImagenes.get(msg.what);
					Bitmap imagenmapa=null;
					String LOCATION =imagen.getUrl();
					// Memory is tried first, then disk; a disk hit is not put into the memory
					// cache on this path.
					imagenmapa = mImageCache.getBitmapFromMemCache(LOCATION);
					if(imagenmapa==null)
						imagenmapa = mImageCache.getBitmapFromDiskCache(LOCATION);
					if(imagenmapa==null){
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File f = downloadBitmap(getApplicationContext(), LOCATION);
								if (f!=null){
									imagenmapa = mImageCache.getBitmapFromDiskCache(LOCATION);	
									if (imagenmapa!=null){
										mImageCache.addBitmapToCache(LOCATION, imagenmapa);
									}
								}
								// Only a successful download sends the index again, so a failing
								// frame is skipped rather than retried without end.
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					// When the frame was missing, this message draws nothing; the re-sent message
					// does the drawing.
					if (imagenmapa!=null){
				        // The view size is read at draw time, so a frame scales to the map's
				        // current height.
				        width= mapa.getWidth();
				        height=mapa.getHeight();
						try{
					        imagenmapa=resize(density,width, height, imagenmapa);
				        }catch(OutOfMemoryError oom){
				        	Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
				        	oom.getStackTrace();
				        }
						if (imagenmapa!=null){
							// The date can be null if the URL did not parse; getHoraImagen then
							// throws and the handler's catch skips updating the title and the
							// image.
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora=getHoraImagen((listaImagenes.get(msg.what)).getDate());
							setTitle(hora +" - "+lugar);
					        mapa.setImageBitmap(imagenmapa);
						}
					}
				}
			}
			catch (IndexOutOfBoundsException e){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
			catch (Exception e){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Lets background threads report errors on the UI thread. Code 0 means no frames were found
	 * and code 1 means a fetch failed; both show a long toast, and any other code shows nothing.
	 */
	private final Handler handler_error_captura=new Handler() {
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				Toast.makeText(getApplicationContext(),getString(R.string.s_imag_sin_imagenes) , Toast.LENGTH_LONG).show(); 
				break;
			case 1:
				Toast.makeText(getApplicationContext(),getString(R.string.s_imag_no_disponibles) , Toast.LENGTH_LONG).show(); 
				break;
			}
			super.handleMessage(msg);
		}
	};
   

    
}

/*
 * Shows an animated radar composite for the Atlantic region, with pan, zoom and a cache of
 * downloaded frames. Opening the activity clicks the refresh button, which, when a network is up,
 * runs a Refresh task. That task reads the radar web page, collects the frame links into the
 * static listaImagenes, downloads each frame into the disk cache and then shows frame 0. The play
 * button starts a thread that posts list indexes, from last to first, to handler_actualiza_mapa,
 * which draws the frame and puts its time in the title. Failures reach handler_error_captura as
 * toasts, and tapping the map opens a list of single radars.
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

public class MRATLANTICActivity extends TrackedActivity {

	/**
	 * Log tag taken from the runtime class name; the download code logs under TAG instead.
	 */
	private String LOG_TAG = this.getClass().getName();
	
	/**
	 * Display density, read in onCreate and handed to resize.
	 */
	private static float density;
	// caching
	private static final String IMAGE_CACHE_DIR = "images";	
	/**
	 * Tag used only by the log lines in downloadBitmap.
	 */
	private static final String TAG = "ImageFetcher";
	/**
	 * Disk cache limit passed to DiskLruCache.openCache: 1024 * 1024 * 10 = 10,485,760 bytes.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB	
	/**
	 * Static, so the refresh task, the frame handler and the download threads all use the one
	 * cache built in onCreate.
	 */
	private static ImageCache mImageCache;	
	//instancia unica
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	//menu delete	
	private static final int DELETE_CACHE = 0;
	//Nombre perfil
    static SharedPreferences settings;
	/**
	 * Profile number read from the "np" preference as text, with 0 when unset; it is only appended
	 * to the analytics label, giving "Atlantic0" by default.
	 */
	private static String np;
	//a donde ir
	public static ArrayList<String> listaURL;
	
	// control de Dialogs
	private static final int DIALOG_LIST = 1;	
	
	//URIS utilizadas
	public static final String URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html?id=ERN";
	/**
	 * Host prepended to the relative image paths found in the page.
	 */
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";
	/**
	 * Second path prefix searched for, used on a line only when the prefix below is absent from
	 * it.
	 */
	private static final String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_ERN/COMPOSITE_ERN_PRECIP_SNOW_";
	/**
	 * First path prefix searched for on each line of the page.
	 */
	private static final String URI_Ultima_Imagen = "/data/radar/detailed/temp_image/COMPOSITE_ERN/COMPOSITE_ERN_PRECIP_RAIN_";
	
	//variable timpo imagenes
	public static boolean isShowingAnimation = false;
	
    /**
     * Pause in milliseconds between animation frames.
     */
    private static final int TIEMPOANIM = 1000;
    private ImageView mapa;
    private ImageButton ibtnPlay;
    private ImageButton ibtnSave;
    private ImageButton ibtnRefresh;
    /**
     * Static reference to the last Refresh started, kept so onDestroy can cancel it and close its
     * dialog.
     */
    private static Refresh refreshThread;
    
    //obtener dimensiones pantalla
    private int width;  
    /**
     * Filled from the map view's size each time a frame is drawn, then handed to resize.
     */
    private int height;
    //centrar imagen
    private static float desplazamiento;
    /**
     * Set in onCreate and cleared after the first frame drawn, so centring happens once per
     * activity creation.
     */
    private static boolean centrado;
    
    /**
     * Passed to solicitarDirecciones; nothing in this class assigns it.
     */
    private static int numhores;
    /**
     * Last frame time shown, as HH:mm.
     */
    private static String hora;
    
    //Control TouchImage
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts, so each move is applied to the start state
     * and not stacked on the previous move.
     */
    Matrix savedMatrix = new Matrix();
    
    /**
     * Finger position at ACTION_DOWN, the origin for drag offsets.
     */
    PointF start = new PointF();
    /**
     * Midpoint of the two fingers, the fixed point of a pinch zoom.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began; new spacing is divided by it to get the scale.
     */
    float oldDist = 1f;
    
    /**
     * Gesture states held in mode: no gesture, one-finger drag, or two-finger zoom.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order here matters: the cache, the views and their listeners must exist before the final
        // performClick starts a refresh that uses them.
        super.onCreate(savedInstanceState);
        //fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.radarlandscape); 
        // Preferences file "perfil", read only for the profile number.
        settings = this.getSharedPreferences("perfil", Context.MODE_PRIVATE);
        //nombre del perfil
        np = String.valueOf(settings.getInt("np", 0));      
        density = getResources().getDisplayMetrics().density;
        // A new activity centres its first frame again even though the frame list is static.
        centrado = true;
        //inicializa Cache de imagenes
     	mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
     	//titulo atlantica
     	this.setTitle(this.getString(R.string.s_tituloMRAtlantic));     		
        //Control si se esta mostrando la animacion
        this.isShowingAnimation = false;        
        // The map ImageView is used by the touch listener and by the frame handler.
        this.mapa = (ImageView) this.findViewById(R.id.mapa); 
        ibtnPlay = (ImageButton) this.findViewById(R.id.btnPlay);
		ibtnSave = (ImageButton) this.findViewById(R.id.btnSave );
        ibtnRefresh = (ImageButton) this.findViewById(R.id.btnRefresh );   
        // Time text reset so a new activity does not show the time left by an earlier one.
        hora = "";  
        //DataButtons
        ibtnSave.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				MRATLANTICActivity.this.showDialog( DELETE_CACHE );				
			}
		});
        // The play button starts an animation only when none is running; the running thread clears
        // isShowingAnimation when it ends.
        ibtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if( MRATLANTICActivity.listaImagenes != null ) {
					if( !MRATLANTICActivity.isShowingAnimation ) {
						//indica que se empieza a mostrar la animacion
						MRATLANTICActivity.this.isShowingAnimation = true;
						MRATLANTICActivity.this.mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});     
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// Analytics event sent on every refresh tap, including the automatic one from
				// onCreate.
				EasyTracker.getTracker().trackEvent(
						   "Button Click",  // Category
						   "MRATLANTIC",   // Action
						   "Atlantic"+MRATLANTICActivity.np,  // Label
						   1);
				// With no active network the page is not fetched and only an alert is shown.
				if (MRATLANTICActivity.this.isOnline()) {
					//Recupera las imagenes
			        try {
			    		// Both branches start a new task because an AsyncTask instance can be
			    		// executed only once.
			    		if( refreshThread != null ) {
			        		refreshThread = null;
			        		refreshThread = new Refresh();
			        		refreshThread.execute();
			        	}
			        	else {
			        		refreshThread = new Refresh();
			        		refreshThread.execute();
			        	}
			    	}catch (Exception e){
			    		Log.i(LOG_TAG, "Fallo al cargar imagenes");
			    		e.printStackTrace();
			    	}  
		        }
		        else{
		        	AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));				
				}
			}
		});     
        
        // One finger drags the map and two fingers pinch-zoom it, with the result written to the
        // view's image matrix after each event.
        mapa.setOnTouchListener(new View.OnTouchListener(){
        	@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// Masking drops the pointer index bits, so a second finger going down reads as
				// ACTION_POINTER_DOWN whichever pointer it is.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());					
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// Zoom starts only when the fingers are more than 12 px apart, which keeps the
					// later division away from a near-zero spacing.
					oldDist = spacing(event);					
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
					if(mode == DRAG){
						// A tap is only recognised when the position is exactly
						// unchanged since ACTION_DOWN.
						if( (event.getX() - start.x ) == 0 && (event.getY() - start.y ) == 0 ){
							MRATLANTICActivity.this.showDialog( DIALOG_LIST );
						}
					}
				// ACTION_UP has no break and falls through to here, so lifting the last finger
				// also resets mode to NONE.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					// The offset is measured from the start point each time: down at (100, 50) and
					// move to (130, 40) gives a shift of (30, -10) on the saved matrix.
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);						
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Scale is the ratio of spacings: fingers that began 100 px apart and
							// are now 150 px apart give 1.5, applied around the starting midpoint.
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
				// The matrix is applied after every event, including DOWN, where it is unchanged.
				view.setImageMatrix(matrix);				
				// Returning true consumes the event, which is what lets this view keep receiving
				// the MOVE and UP events of the gesture.
				return true;
			}
			// Straight-line distance between the first two pointers: a dx of 30 and a dy of 40
			// give 50.
			private float spacing(MotionEvent event) {
				   float x = event.getX(0) - event.getX(1);
				   float y = event.getY(0) - event.getY(1);
				   return FloatMath.sqrt(x * x + y * y);
				}
			// Midpoint of the first two pointers, stored in the PointF passed in rather than
			// returned.
			private void midPoint(PointF point, MotionEvent event) {
				   float x = event.getX(0) + event.getX(1);
				   float y = event.getY(0) + event.getY(1);
				   point.set(x / 2, y / 2);
			}
        });
        // Starts the first load through the same path as a user tap, so the online check and
        // analytics event also apply.
        ibtnRefresh.performClick();        
    } 
    
	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground builds and downloads
	 * the frame list off it, and onPostExecute closes the dialog and shows frame 0.
	 */
	public class Refresh  extends AsyncTask<String, Void, Void>{
		/**
		 * Built with the task and kept as a field so onDestroy can dismiss it.
		 */
		ProgressDialog dialog = new ProgressDialog(MRATLANTICActivity.this);
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage( MRATLANTICActivity.this.getString(R.string.s_pdMGBajandoImagenes));
				// The back key can close the progress dialog, but a touch outside it cannot.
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
				// The list may have been set to null by onDestroy or by a failed fetch, so it is
				// rebuilt before use.
				if( MRATLANTICActivity.listaImagenes == null ){
					MRATLANTICActivity.listaImagenes = new ArrayList<Imagen>();
				}
		    	if( !MRATLANTICActivity.listaImagenes.isEmpty()){
		    		//borra imagenes ya capturadas
		    		MRATLANTICActivity.listaImagenes.clear();
		    	}
	    		//directorio(web) donde estas las imagenes animadas
	    		MRATLANTICActivity.this.solicitarDirecciones(numhores);
	    		//captura imagenes web
	    		MRATLANTICActivity.this.solicitarImagenes();
		    }
			catch(Exception e){
				e.printStackTrace();
			}
			return null;					
		}
        @Override
        protected void onPostExecute(Void unused) {
        	dialog.dismiss();
        	//se carga la ultima imagen
			MRATLANTICActivity.this.mostrarUltimaImagen();
        }
    }    
    
	
	/**
	 * Limpia las imagenes de la lista al cerrar el activity
	 */
	@Override
	public void onDestroy(){
		// The image list is static and would outlive this activity, so it is emptied and dropped
		// here.
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		if( listaImagenes != null && !listaImagenes.isEmpty() ){
			listaImagenes.clear();
			listaImagenes = null;
		}
	    super.onDestroy();
	    
	}
			
	/**
	 * Descarga el codigo fuente de la pagina web y extrae los directorios donde estan los enlaces a las imagenes
	 */
    public void solicitarDirecciones(int numhores){
    	
         // The response is handled inside client.execute on the calling background thread; the
         // handler builds listaImagenes from the page and always returns null.
         ResponseHandler<String> responseHandler = new BasicResponseHandler() {
             public String handleResponse(HttpResponse response) {
            	//status correcto 
                 StatusLine status = response.getStatusLine();                              
                 String responseBody = null;
        		 if(status.getStatusCode()== HttpStatus.SC_OK){
        			 String enlace = "";
        			 String arch = "";
        			 HttpEntity entity = response.getEntity();
        			 try{
        				 // A fresh list replaces the old one, so links from an earlier load never
        				 // mix with this page's.
        				 if(!MRATLANTICActivity.listaImagenes.isEmpty()){
        					 MRATLANTICActivity.listaImagenes = null;
        				 }
        				 MRATLANTICActivity.listaImagenes = new ArrayList<Imagen>();                				
        				 BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
        				 try{
        					 String linea;
        					 int pos;
        					 // Each line gives at most one link: the first occurrence of the RAIN
        					 // prefix if present, else the first of the SNOW prefix.
        					 while( (linea = br.readLine()) != null){
        						 if(linea.contains(URI_Ultima_Imagen)){                						 	
										pos = linea.indexOf(URI_Ultima_Imagen);
										// The link runs from the matched path up to and including
										// the first "GIF" after it.
										arch = linea.substring(pos, linea.indexOf("GIF", pos)+3);
										// The full URL is the host plus the matched path ending in
										// "GIF".
										enlace = URI_FORM_ADRESS + arch;
										// Duplicates are found by comparing full URL strings, so a
										// link repeated in the page is kept once, in first-seen
										// order.
										Boolean existe = false;
										for(Imagen img : listaImagenes){
											if(img.getUrl().equals(enlace)){
												existe = true;
											}
										}
										
										if(!existe){
											Imagen img = new Imagen(enlace);
											listaImagenes.add(img);
										}												
								}
        						 
        						 else if(linea.contains(URI_ANTERIORES)){
        							 	// Same extraction as above for the other prefix.
        							 	pos = linea.indexOf(URI_ANTERIORES);
										arch = linea.substring(pos, linea.indexOf("GIF", pos)+3);
										enlace = URI_FORM_ADRESS + arch;												
										Boolean existe = false;
										for(Imagen img : listaImagenes){
											if(img.getUrl().equals(enlace)){
												existe = true;
											}
										}
										
										if(!existe){
											Imagen img = new Imagen(enlace);
											listaImagenes.add(img);
										}
        						 }
        					 }
        				 br.close();
        				 //descarto la primera
        				 if(!listaImagenes.isEmpty()){
        					 // The first link found in the page is dropped, so the list starts at
        					 // the second.
        					 listaImagenes.remove(0);
        				 }
        				 }catch (IOException e) {
							// Code 1 shows the "not available" toast through the UI handler.
							handler_error_captura.sendEmptyMessage(1);
							e.printStackTrace();
						}
        			 }catch(IOException  e){
        				 handler_error_captura.sendEmptyMessage(1);
        				 e.getStackTrace();
        			 }
        			 
            	}else{
            		//fallo en la captura de la web, no se consigue el codigo de la web
            		Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
            		// A non-200 page shows the "no images" toast through the UI handler, since
            		// this runs on the background thread.
            		MRATLANTICActivity.this.handler_error_captura.sendEmptyMessage(0);
            	}
                 // Always null; the caller ignores the result of client.execute.
                 return responseBody;
                 
                 
             }
         };
         
         try{
             // A new client is created for every fetch.
             DefaultHttpClient client = new DefaultHttpClient();
             HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
             client.execute(httpMethod, responseHandler);
         }
        catch (ClientProtocolException e){
         	 handler_error_captura.sendEmptyMessage(1);
        	  
         	 Log.i(LOG_TAG, "Fallo con protocolo");
        	 e.getStackTrace();
         }
         catch (IOException e){            	 
        	 handler_error_captura.sendEmptyMessage(1);
        	 e.getStackTrace();

        	 Log.i(LOG_TAG, "Fallo con ioException");
  			// After an I/O failure the list is dropped, so the next Refresh or mostrarUltimaImagen
  			// sees no frames.
  			if( MRATLANTICActivity.listaImagenes != null && !MRATLANTICActivity.listaImagenes.isEmpty() ){
  				MRATLANTICActivity.listaImagenes.clear();
  				MRATLANTICActivity.listaImagenes = null;
  				
  			}
        }catch( Exception e){   
        	handler_error_captura.sendEmptyMessage(1);
        	e.getStackTrace();
        	Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
        }        
        
    }
    
    /**
     * Descargas y guarda las imagenes
     */
    private void solicitarImagenes(){
    	// Downloads every listed frame in order; any exception clears the whole list, so no frame
    	// is shown after a failure.
    	try{
    		//Introduce las imagenes en "listaImagenes"
		    for( Imagen imagen : listaImagenes  ){
		    	// The true or false result is not used, so a frame that failed to download stays
		    	// in the list without a date.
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
     * Returns true when the frame is already in the disk cache or has just been downloaded; in
     * that case it also sets the frame's date from its URL.
     */
    private Boolean cogerFoto(Imagen img ){    	
    	Bitmap bitmap = null;
    	Boolean capturada = false;
    	File f = null;
		String url = img.getUrl();
		if( mImageCache != null){    					
			// The disk cache is checked first so a frame already stored is not fetched again.
			bitmap = mImageCache.getBitmapFromDiskCache(url);    					
		}
		if(bitmap == null){    				
				f = downloadBitmap(getApplicationContext(), url);    				
		}
		//si la hemos sacado del cache es != null
		if( bitmap != null || f != null ){
			//descargada
			//recuperamos fecha imagen(url)			    		
    		img.setDate( getDateImagen( url ) );
			//y establecemos objeto imagen en la listaImagenes
			MRATLANTICActivity.listaImagenes.set(MRATLANTICActivity.listaImagenes.indexOf(img), img);
			capturada = true;
		}
		if ( bitmap != null ) {
			// The bitmap was read only to prove the frame is stored, so its memory is freed at
			// once; the frame handler reads it again when drawing.
			bitmap.recycle();
		}
    	return capturada;
    	
    }
    
    
    //animacion
    private void mostrarAnimacion(){
    	
    	// Posts the list indexes to the frame handler from last to first, one per TIEMPOANIM, so
    	// the animation ends on frame 0.
    	Thread thread = new Thread() {
    		public void run(){
    			
    			try{
    				
    				// With 5 frames this is 4, and the handler receives 4, 3, 2, 1, 0 over about 5
    				// seconds; an empty list gives -1 and the loop does not run.
    				int numdirecciones = listaImagenes.size()-1;
    				
    				for (int i = numdirecciones; i>= 0; i--){
    					
    					handler_actualiza_mapa.sendEmptyMessage(i);
    					
    					try{
    						sleep(MRATLANTICActivity.TIEMPOANIM);
    					}catch (InterruptedException e) {
    						e.printStackTrace();
    					}catch (Exception e){	    			
    						e.printStackTrace();
    					}
    				}	    		
    			}catch(Exception e){
    				// A list that is null here throws and ends up in this catch, which also clears
    				// the flag.
    				Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
    				e.printStackTrace();
    				isShowingAnimation = false;
    			}
    			// Cleared when the sequence ends, which lets the play button start it again.
    			isShowingAnimation = false;
    			
    		}
    	};
    	thread.start();	
    }
    
    //carga la imagen reciente en el mapa
    private void mostrarUltimaImagen(){
    	// Frame 0 is the one the animation ends on; nothing is posted when there are no frames.
    	if( listaImagenes != null && !listaImagenes.isEmpty() ){
			try{
				handler_actualiza_mapa.sendEmptyMessage(0);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}
    }
    
    private Date getDateImagen(String direccion){
    	// The URL timestamp is read as UTC.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	// The timestamp is taken from the first "20" in the URL up to one character before "GIF",
    	// and must then match yyyy_MM_dd_HH_mm; a URL without "20" makes substring throw instead
    	// of returning null.
    	int pos_1 = direccion.indexOf("20");
    	int pos_2 = direccion.indexOf("GIF");
    	// The end index stops one character before "GIF", dropping the character that precedes it;
    	// returns null if the text does not match the pattern.
    	String str = direccion.substring(pos_1, pos_2-1 );
    	Date date;
		try {
			date = sdf.parse(str);
			return date;
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al parsear la hora");
		}
    	return null;
    }
    
    /**
     * Formats in the device's default time zone, while the URL was parsed as UTC, so 12:00 UTC
     * shows as 08:00 on a device at UTC-4.
     */
    private String getHoraImagen( Date date ){    	
    	SimpleDateFormat formato = new SimpleDateFormat("HH:mm");
        return formato.format( date );
    }
    
    /**
     * Redimensiona la imagen a las dimensiones del ImageView
     */
    public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa) {                        
         float scaleWidth;
         float scaleHeight;
         if (newWidth>newHeight){
        	 scaleWidth=  (newWidth/ imagenmapa.getWidth());
        	 scaleHeight=scaleWidth;        	 
         }else{
        	 scaleHeight = newHeight/ imagenmapa.getHeight();
        	 scaleWidth=scaleHeight;
         }
         
         // create a matrix for transformation         
         Matrix matrixmapa = new Matrix();         
         // resize the bit map         
         matrixmapa.postScale(scaleWidth, scaleHeight);         
         // transformamos el mapa
         try{
        	 // On OutOfMemoryError the unscaled bitmap passed in is returned.
        	 imagenmapa = Bitmap.createBitmap(imagenmapa,0,0,imagenmapa.getWidth(),imagenmapa.getHeight(), matrixmapa,true);
         }catch(OutOfMemoryError out){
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
     * 
     * @param urlString The URL to fetch
     * @return the cached file, or null on failure
     */
    public File downloadBitmap(Context context, String urlString) {
    	// Opens the disk cache on every call and maps the URL to its file path there.
    	File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
    	DiskLruCache httpCache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
        File file = new File(httpCache.createFilePath(urlString));

        // A URL already in the cache is answered with its file without any network call.
        if (httpCache.containsKey(urlString)) {
            Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
            return file;
        }
    
        Log.d(TAG, "downloadBitmap - downloading - " + urlString);
    
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Bytes are copied one at a time, with both streams wrapped in 8 KB buffers.
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
    
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
    
            // The finally block closes the output stream before this file reaches the caller.
            return file;
            
        } catch (final FileNotFoundException e){        	       		
        	Log.e(TAG, "Error in downloadBitmap - " + e);
        	e.printStackTrace();
        	handler_error_captura.sendEmptyMessage(1);
        } catch (final IOException e) {
            // A partial file would later be taken for a cached frame.
            file.delete();
            Log.e(TAG, "Error in downloadBitmap s- " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
            	Log.e(TAG, "Error in downloadBitmap t- " + e);
            }
        }
        // Reached only after an exception; callers treat null as a failed download.
        return null;
    }  

    /**
	 * Handler que actualiza el mapa Actualiza el layout con la nueva imagen,
	 * la hora y si es la primera imagen la centra
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!listaImagenes.isEmpty()) {
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					// The memory cache is tried before the disk cache.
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
									if (imagenmapa != null) {
										mImageCache.addBitmapToCache(url, imagenmapa);
									}
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					// The view's size is read each time, because it is only known after layout.
					if (imagenmapa != null) {
						width = mapa.getWidth();
						height = mapa.getHeight();
						try {
							imagenmapa = resize(density,width,height,imagenmapa);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						if (imagenmapa != null) {
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora = getHoraImagen(listaImagenes.get(msg.what) .getDate());
							MRATLANTICActivity.this.setTitle(hora+" - "+getString(R.string.s_tituloMRAtlantic));
							mapa.setImageBitmap(imagenmapa);
	
							// Done once: a layout 480 px high and a scaled frame 662 px high give
							// (480 - 662) / 2 = -91, a shift up of 91 px that is added to any pan
							// already in the matrix.
							if (centrado) {
								// centrar imagen al abrir
								RelativeLayout rl = (RelativeLayout) findViewById(R.id.RlayoutImagen1);
								desplazamiento = ((float) rl.getHeight() - imagenmapa .getHeight()) / 2f;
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
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};
    
    /**
     * Shows error toasts on the UI thread for background code: 0 means the page gave no images, 1
     * means images are not available; other codes are ignored.
     */
    private final Handler handler_error_captura = new Handler(){
		@Override
		public void handleMessage( Message msg ) {
			switch( msg.what ) {
				case 0:
					Toast.makeText( getApplicationContext(), getString( R.string.s_imag_sin_imagenes ), Toast.LENGTH_LONG ).show();
					break;
				case 1:
					Toast.makeText( getApplicationContext(), getString( R.string.s_imag_no_disponibles), Toast.LENGTH_LONG ).show();
					break;
				default:
					break;
			}
			super.handleMessage( msg );
		}
		
	};
	
	/**
     * Comprueba la conexion a traves de wifi o 3g
     */
    public boolean isOnline() {
        // True when an active network exists and is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

      if (netInfo != null) {
            if (cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds the dialogs opened by showDialog: DELETE_CACHE confirms clearing the memory and disk
     * caches, and DIALOG_LIST lists the single radars.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch( id ) {
			case DELETE_CACHE:
				builder = new AlertDialog.Builder( MRATLANTICActivity.this )
				.setIcon( R.drawable.ic_menu_delete )
				.setTitle( R.string.s_alert_dialog_two_buttons_title )
				.setMessage( R.string.s_alert_dialog_delCache )
				.setPositiveButton( R.string.s_alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if( mImageCache != null ) {												
												mImageCache.clearCaches();
												Toast.makeText( getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT ).show();
											}
										}
									}
				)
				.setNegativeButton( R.string.s_alert_dialog_cancel, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
										}
									}
				);
				dialog = builder.create();
				break;
			case DIALOG_LIST:
				builder = new AlertDialog.Builder( MRATLANTICActivity.this )
				.setTitle(R.string.s_title_dialog_regAtlantic)
				.setItems(R.array.select_dialog_regAtlantic, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        // The 'which' argument contains the index position
				        // of the selected item				    	
				    	
				    	Intent myintent = new Intent( getApplicationContext(), DopAtlActivity.class);
				    	// Each choice starts DopAtlActivity with a radar code, the type "PRECIP"
				    	// and a place title; item 0 matches no case, so choosing it only closes
				    	// the dialog.
				    	switch( which ) {
				    		case 1 : 
				    			myintent.putExtra("doppler", "XAM" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloVal_dIrene));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;
				    		case 2:
				    			myintent.putExtra("doppler", "XNC" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloChipman));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;  
				    		case 3:
				    			myintent.putExtra("doppler", "XGO" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloHalifax));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;  
				    		case 4:
				    			myintent.putExtra("doppler", "XMB" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloMarion_Bridge));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;  
				    		case 5:
				    			myintent.putExtra("doppler", "XME" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloMarble_Mountain));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;  
				    		case 6:
				    			myintent.putExtra("doppler", "WTP" );
				    			myintent.putExtra("typeradar", "PRECIP" );
				    			myintent.putExtra("lugar", getString(R.string.s_tituloHolyrood));
		 	  					MRATLANTICActivity.this.startActivity( myintent );
				    			break;
				    	}				    		
				    }
				});
				dialog = builder.create();
				break;
			// Unknown ids get no dialog.
			default :
				dialog = null;
		}
		return dialog;
	}
  
}

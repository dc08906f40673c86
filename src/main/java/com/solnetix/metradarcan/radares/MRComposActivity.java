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

public class MRComposActivity extends TrackedActivity {

	private String LOG_TAG = this.getClass().getName();
	
	//WEB con las direcciones de las imagenes
	public static final String URI_ABSOLUTE = "http://www.weatheroffice.gc.ca/radar/index_e.html";
	//Final imagenes
    private static final String URI_Ultima_Imagen = "/data/radar/detailed/temp_image/COMPOSITE_NAT/COMPOSITE_NAT_PRECIP_RAIN_"; 
    private static final String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_NAT/COMPOSITE_NAT_PRECIP_SNOW_"; 
	//Inicial de las imagenes
	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca"; 

	//controles para escalar y mover (SOLO PARA LA IMAGE VIEW)
	// These matrices will be used to scale points of the image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// The 3 states (events) which the user is trying to perform (arrastrar y dos dedos)
	static final int NONE = 0; 
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	// These PointF objects are used to record the point(s) the user is touching
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	
	//centrado de la imagen en la view
	private static boolean centrado;
	//intervalo de tiempo al mostrar animacion de imagenes
	private static final int TIEMPOANIM = 1000;
	
	//CONTROLES
	private ImageView mapa; //donde se mostraran las imagenes
	public static boolean isShowingAnimation = false;
	
	static SharedPreferences settings;
	private static String np;
	private static float density;
	
	//lista con las direcciones completas de las imagenes
	public static ArrayList<String> listaURL;
	//lista con las imagenes
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	
    //BOTONES: Play, Save y Refresh
	private ImageButton ibtnPlay, ibtnSave,ibtnRefresh;

    private static int numhores;
    private static String hora; //hora para la ultima imagen mostrada
    
    //cache de imagenes
    private static final String TAG = "ImageFetcher";
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String IMAGE_CACHE_DIR = "images";
    private static ImageCache mImageCache; 
    //CONTROL DESCARGA IMAGEN(THREAD)
    private static Refresh refreshThread;
    

	 /**
	 *				MANEJADORES (new Handler)
	 */
	    
	//manejador parar actualizar el mapa (MOSTRAR ANIMACION)
    private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try{
				if(!listaImagenes.isEmpty())
	        	{
	        		// msg.what is used as the list index. The list can be cleared or replaced by a
	        		// refresh while messages are queued, and the IndexOutOfBoundsException catch
	        		// below covers that case.
	        		Imagen imagen = listaImagenes.get(msg.what);
	        		//capturar imagen de cache
	        		String url = imagen.getUrl();
	        		
	        		//cache
	        		Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
	        		//si no esta en mem, acudir a disco
	        		if(imagenmapa == null)
	        			imagenmapa = mImageCache.getBitmapFromDiskCache(url);
	        		//si no esta en cache, descargarla
	        		if(imagenmapa == null)
	        		{
	        			// The download runs on another thread, off the UI thread; once the frame is cached
	        			// this index is asked for again.
	        			final int indice = msg.what;
	        			new Thread() {
	        				public void run() {
	        					Bitmap imagenmapa = null;
			        			// A miss in both caches downloads the file into the disk cache and then
			        			// reads it back from there, so memory and disk hold the same entry.
			        			File f = downloadBitmap(getApplicationContext(), url);
			        			if(f != null)
		        				{
			        				imagenmapa = mImageCache.getBitmapFromDiskCache(url);
				        			if(imagenmapa != null)
				        				mImageCache.addBitmapToCache(url, imagenmapa);
	        				
		        				}
	        					if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
	        				}
	        			}.start();
	        		}
	        		
	        		if(imagenmapa != null)
	        		{
	        			width = mapa.getWidth();
		        		height = mapa.getHeight();
		        		try{
		        			//modificar tamaño
		        			imagenmapa = resize(density, width, height, imagenmapa);
		        		}
		        		catch (OutOfMemoryError oom)
		        		{
		        			Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
		        			oom.getStackTrace();
		        		}
		        		
		        		
			        	// resize returns its input when scaling fails, so imagenmapa here is
			        	// either scaled or the original bitmap.
			        	if(imagenmapa!=null){
			        		//mostrar la hora de la imagen en el titulo y la imagen
			        		// A frame whose first download failed has no date yet; it gets it here.
			        		Imagen fotograma = listaImagenes.get(msg.what);
			        		if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
			        		hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
				        	setTitle(hora +" - "+getString(R.string.s_tituloMRCompos));
				        		mapa.setImageBitmap(imagenmapa);
			        		
			        		//situar la imagen en el centro al cargar el metodo
				        	if(centrado)
				        	{
				        		RelativeLayout rl = (RelativeLayout) findViewById(R.id.RlayoutImagen1);

				        		// This offset is added to the shared touch matrix, so later drags
				        		// and zooms start from the centred position.
				        		desplazamiento = ((float)rl.getHeight() - imagenmapa.getHeight())/2;
				        		matrix.postTranslate(0, desplazamiento);
				        		mapa.setImageMatrix(matrix);
				        		centrado = false;
				        	}
			        	}
	        		}
	        	}
			}
			catch(IndexOutOfBoundsException e)
			{
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
    };
    
    //controlador de errores en el hilo de ejecucion
    private final Handler handler_error_captura = new Handler () {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
    		super.handleMessage(msg);
    	}
    };
	
	
	private int height, width; //height y width de la imagen (ancho y alto)
	private static float desplazamiento;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarlandscape);
		
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
        np = String.valueOf(settings.getInt("np", 0));
        density = getResources().getDisplayMetrics().density;
        
      //situar la imagen en el centro al cargar el metodo
    	centrado = true;
		
   	    // Initialize and fetch the bitmap cache
	    mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setTitle(getString(R.string.s_tituloMRCompos));
		
		isShowingAnimation = false;

		//Control imagenes
		mapa = (ImageView)findViewById(R.id.mapa);
    
		//BOTONES
		ibtnPlay = (ImageButton)findViewById(R.id.btnPlay);
		ibtnSave = (ImageButton)findViewById(R.id.btnSave);
		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
	    hora = "";
	    
	    //BOTÓN SAVE: dialogo para borrar la cache
	    	ibtnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(0);
				}
			});
	    
	    //BOTÓN PLAY
	    ibtnPlay.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v)
	    	{
	    		if(listaImagenes!= null)
	    		{
	    			if(!isShowingAnimation)
	    			{
	    				isShowingAnimation = true;
	    				mostrarAnimacion();
	    			}
	    			Log.d(LOG_TAG, "No hay imagenes que mostrar");
	    		}
	    	}
	    });
	    
	    ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "MRCompos", "Compos"+np, 1);
				if(isOnline()){
					// crear y ejecutar una nueva tarea de descarga (asincrona)
	    		    try{
	    		           // Both branches start a new task; the old reference is dropped without
	    		           // being cancelled.
	    		           if (refreshThread != null)
	    		           {
	    		               refreshThread = null;
	    		               refreshThread = new Refresh();
	    		               refreshThread.execute();
	    		           }
	    		           else //crea y ejecuta
	    		           {
	    		               refreshThread = new Refresh();
	    		               refreshThread.execute();
	    		           }
	    		    }
	    		    catch (Exception e)
	    		    {
	    		    	Log.i(LOG_TAG, "Fallo al cargar imagenes");
	    		    	e.printStackTrace();
	    		    }
				}
				else
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
			}
		});
	    
	    //mover y escalar la imagen con los dedos
	   mapa.setOnTouchListener(new View.OnTouchListener() {
    
	        public boolean onTouch(View v, MotionEvent event) {
	    		ImageView view = (ImageView) v;
	    		float scale;
	    		// Only the low byte of the action is tested, so ACTION_POINTER_DOWN and
	    		// ACTION_POINTER_UP match whichever pointer index the event carries.
	    		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    		case MotionEvent.ACTION_DOWN:
	    			savedMatrix.set(matrix);
	    			start.set(event.getX(), event.getY());
	    			mode = DRAG;
	    			break;
	    		case MotionEvent.ACTION_POINTER_DOWN:
	    			oldDist = spacing(event);
	    			// Two fingers closer than 12 pixels give no zoom; this keeps the scale ratio
	    			// away from a tiny divisor, since newDist / oldDist with oldDist near zero
	    			// would blow up.
	    			if (oldDist > 12f) {
	    				savedMatrix.set(matrix);
	    				midPoint(mid, event);
	    				mode = ZOOM;
	    			}
	    			break;
	    		case MotionEvent.ACTION_UP:
	    			if(mode == DRAG)
	    			{
	    				// Only a lift with no movement from the press counts as a tap
	    				// and opens dialog 1; onCreateDialog builds no dialog for id 1, so it
	    				// returns null for it.
	    				if((event.getX() - start.x) == 0 && (event.getY() - start.y) == 0)
	    					showDialog(1);
	    			}
	    		// ACTION_UP has no break and falls through here, so every lift of the last finger
	    		// resets the mode to NONE after any tap check.
	    		case MotionEvent.ACTION_POINTER_UP:
	    			mode = NONE;
	    			break;
	    		case MotionEvent.ACTION_MOVE:

	    			if (mode ==DRAG) {
	    				// Each move rebuilds the matrix from the one saved at touch-down, so the
	    				// offset is measured from the start and does not pile up across events.
	    				matrix.set(savedMatrix);
	    				matrix.postTranslate(event.getX() - start.x,
	    						event.getY() - start.y); 
	    			}
	    			else if (mode == ZOOM) {       
	    				float newDist = spacing(event);
	    				// The same 12 pixel floor applies while moving. Example: fingers start 100
	    				// px apart and spread to 150 px, so the scale is 1.5 around the midpoint.
	    				if (newDist > 12f) {
	    					matrix.set(savedMatrix);
	    					scale = newDist / oldDist;
	    					matrix.postScale(scale, scale, mid.x, mid.y);
	    				}
	    			}
	    			break;
	    		}

	    		view.setImageMatrix(matrix);
	    		return true;
	    	}
	    	// These read pointers 0 and 1, so they may only be called while two fingers are down,
	    	// as in the ZOOM and POINTER_DOWN branches.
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
    
	   //PRIMERA CARGA DE IMAGENES
	  ibtnRefresh.performClick();
	}
	
	@Override
    public void onDestroy()
	{
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		//borrar arrays y listas
		if( listaImagenes != null && !listaImagenes.isEmpty()){
    		// The list is static and shared, so it is set to null on destroy only when it holds
    		// entries.
    		listaImagenes.clear();
    		listaImagenes = null;
    	}
		super.onDestroy();
	}
//------------------------------------------------------------------------------------------------------------------------	
	/**
	 * 		MÉTODOS DE CONFIGURACIÓN Y ACCESO AL ENLACE WEB
	 */
	
	//scraping html de la web de radares para obtener las direcciones de las imagenes
	public void solicitarDirecciones(int numhores)
	{
		// Create a response handler
		    ResponseHandler<String> responseHandler = new BasicResponseHandler() {
		        public String handleResponse(HttpResponse response) {		
		            // Check if server response is valid
		            StatusLine status = response.getStatusLine();
		            String result = null;
		            
		            if (status.getStatusCode() == HttpStatus.SC_OK)
		            {
		                HttpEntity entity = response.getEntity();                      

		                try {
				            	 // This handler replaces the whole list before parsing, so entries
				            	 // added by an earlier run are dropped.
				            	 if(!listaImagenes.isEmpty())    
			            		listaImagenes = null;
				            listaImagenes = new ArrayList<Imagen>();
				            
		                	//capturar informacion codificada para acceder a las imagenes necesarias
		                	BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

		                    try {
		                        String line = "";
		                        Boolean isAdded;
		                        String dir;
		                        int ctrl = 0;
		                        int ctrl2 = 0;
		                        String str="";
		                        
		                        while((line = br.readLine())!= null) //leer codificacion
			                	{
		                    		//imagen de lluvia
		                    		if(line.contains(URI_Ultima_Imagen)) 
		                    		{
		                    			//posicion de inicio de la cadena a filtrar
		                        		ctrl = line.indexOf(URI_Ultima_Imagen);
		                        		//posicion de fin de la cadena a filtrar (extension)
		                        		ctrl2 = line.indexOf("GIF", ctrl) + 3;
		                        		
			                        	//imagen que se ha encontrado
		                        		str = line.substring(ctrl, ctrl2);
		                        		//direccion completa de la imagen obtenida
		                        		dir = URI_FORM_ADRESS + str;
		                        		
		                        		//añadir solo si no esta ya en la lista
		                        		isAdded = false;
		                        		// Duplicate URLs on the page are skipped by a linear scan,
		                        		// so each image is fetched and animated only once.
		                        		for(Imagen i:listaImagenes)
		                        		{
		                        			if(i.getUrl().equals(dir))
		                        				{isAdded = true;}
		                        		}
		                        		if(!isAdded)
		                        			listaImagenes.add(new Imagen(dir)); 
		                    		}
		                    		//imagen de nieve
		                    		else if (line.contains(URI_ANTERIORES))
		                    		{
		                    			//posicion de inicio de la cadena a filtrar
		                        		ctrl = line.indexOf(URI_ANTERIORES);
		                        		//posicion de fin de la cadena a filtrar (extension)
		                        		ctrl2 = line.indexOf("GIF", ctrl) + 3;
		                        		
			                        	//imagen que se ha encontrado
		                        		str = line.substring(ctrl, ctrl2);
		                        		//direccion completa de la imagen obtenida
		                        		dir = URI_FORM_ADRESS + str;
		                        		
		                        		//añadir solo si no esta ya en la lista
		                        		isAdded = false;
		                        		for(Imagen i:listaImagenes)
		                        		{
		                        			if(i.getUrl().equals(dir))
		                        				{isAdded = true;}
		                        		}
		                        		if(!isAdded)
		                        			listaImagenes.add(new Imagen(dir)); 
		                    		}
			                	}
		                        br.close();
		                        //descartar la primera imagen encontrada
		                        if(!listaImagenes.isEmpty())
		                        	listaImagenes.remove(0);
		                        
		                    } catch (IOException e) {
		                        handler_error_captura.sendEmptyMessage(1);
		                        e.printStackTrace();
		                    }
		                } catch (IOException e) {
		                    handler_error_captura.sendEmptyMessage(1);
		                    e.getStackTrace();
		                }
		               	            	
		            }
		            else
		            {
		            	Log.i(LOG_TAG,"Fallo al capturar web, status != 200");
		            	handler_error_captura.sendEmptyMessage(0);
		            }
		            return result;
		        }
		    };
		    try {
		        DefaultHttpClient client = new DefaultHttpClient();
		        HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
		        client.execute(httpMethod, responseHandler);
		    } catch (ClientProtocolException e) {
		    	handler_error_captura.sendEmptyMessage(1);
		    	Log.i(LOG_TAG,"Fallo con protocolo");
		    	e.getStackTrace();
		    } catch (IOException e) {
		        handler_error_captura.sendEmptyMessage(1);
		        e.getStackTrace();
		        Log.i(LOG_TAG,"Fallo con ioException");
		        // On an I/O failure the list is set to null, so later code must check for null
		        // before using it; doInBackground and mostrarUltimaImagen do.
		        if( listaImagenes != null && !listaImagenes.isEmpty()){
		    		listaImagenes.clear();
		    		listaImagenes = null;
		    	}
		    } catch (Exception e){
		    	handler_error_captura.sendEmptyMessage(1);
		    	e.getStackTrace();
		    	Log.i(LOG_TAG,"DefaultHttpClient - Fallo de conexion?");
		    }
	}
	
	//capturar imagenes web desde cierta direccion
	private void solicitarImagenes()
	{
		try {
			for (Imagen imagen : listaImagenes)
			{
				//coger foto
				cogerFoto(imagen);
			}
		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG,"Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	private Boolean cogerFoto(Imagen img)
	{
		Bitmap bitmap = null;
		String url;
		url = img.getUrl();
		File f = null;
		Boolean capturada = false;
		
		// When the bitmap is already on disk no download happens. In either case the date is taken
		// from the URL, and the decoded bitmap is recycled at once because only the file matters
		// here.
		if(mImageCache != null)
			bitmap = mImageCache.getBitmapFromDiskCache(url);

		if(bitmap == null)
			f = downloadBitmap(getApplicationContext(), url);
		
		
		if(bitmap != null || f != null)
		{
			//fecha de la imagen
			img.setDate(getDateImagen(url));
			//actualizar imagen en la lista
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
			
		
		if (bitmap != null)
			bitmap.recycle();		
		
		return capturada;
	}

	
	/**
	 * 			MÉTODOS AUXILIARES
	 */
	
	private void mostrarAnimacion()
	{
		new Thread(){  //crear hilo
		      public void run(){
		           try{
		               //bucle - recorre el array de direcciones
	                	for (int i = listaImagenes.size()-1; i >= 0; i--)
	                	{	//mostrar imagen
	                		handler_actualiza_mapa.sendEmptyMessage(i);
	                		//esperar antes de mostrar la siguiente
	                		try {
								sleep(TIEMPOANIM);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
	                	}
		                }
		           catch (Exception e){
		                   	Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
		                   	e.printStackTrace();
		               	
		                   	isShowingAnimation = false;
		               }

		           // The flag is cleared on every exit path, which lets the Play button start a
		           // new run.
		           isShowingAnimation = false;
		      }   
		  }.start(); 
		
	}
	
	private void mostrarUltimaImagen()
	{
		if(listaImagenes != null && !listaImagenes.isEmpty())            
		{
			try {
					handler_actualiza_mapa.sendEmptyMessage(0);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG,"Fallo al recargar la imagen");
			}
		}

	}
	
	private Date getDateImagen(String direccion)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The timestamp is the text from the first "20" up to the character before "GIF".
		// Example: "..._2012_03_05_14_30.GIF" parses as 2012-03-05 14:30 UTC. Any other century
		// prefix gives a bad substring.
		String str = direccion.substring(direccion.indexOf("20"), direccion.indexOf("GIF") -1);
		Date date;
		try {
			date = sdf.parse(str);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
			Log.i(LOG_TAG,"Fallo al parsear la hora");
		}
		
		return date;
	}
	
	/**
	 * date can be null when parsing failed, and getHoraImagen then throws inside the UI handler,
	 * where the broad catch takes it.
	 */
	private String getHoraImagen(Date date)
	{
		// No time zone is set here, so the UTC time from getDateImagen is shown in the device's
		// local time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}
	
	/**
	 * Escala un bitmap proporcionalmente para que ocupe el ancho indicado.
	 * @param density , densidad proporcionada por la pantalla
	 * @param newWidth , ancho de la imagen resultante
	 * @param newHeight , alto disponible
	 * @param imagenmapa , imagen a mostrar
	 * @return imagen con las nuevas dimensiones, o la original si falla el escalado
	 */
	public Bitmap resize(final float density, float newWidth, float newHeight, Bitmap imagenmapa) {
		// The scale percent we want to resize the bitmap to.
		final float dimension = newWidth;
		final Bitmap bitmapOrig = imagenmapa;//initially prepares the default size of the image
		
		// Calculate the scale from the given width; the same scale is used
		// for both axes to keep the aspect ratio.
		final float scale = dimension / (bitmapOrig.getWidth());

		// Create a matrix object with the appropriate scale
		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		try {
			// Resize the bitmap by creating a new one based on the matrix.
			imagenmapa = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(),bitmapOrig.getHeight(), matrix,true);
		} catch (OutOfMemoryError out){
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imagenmapa;
	}		
	
	/**
	 * Returns the cached file when the URL is already on disk, the new file after a full download,
	 * and null on any failure. A missing remote file also shows the "not available" toast.
	 */
	public File downloadBitmap(Context context, String urlString)
	{
		final int IO_BUFFER_SIZE = 8 * 1024;

		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);

		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);

		final File cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString))
		{
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		}
		else
		{
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			
			HttpURLConnection urlc = null;
			BufferedOutputStream out = null;
			try {
				final URL url = new URL(urlString);
				urlc = (HttpURLConnection) url.openConnection();

				final InputStream in = new BufferedInputStream(urlc.getInputStream(), IO_BUFFER_SIZE);

				out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);

				int b;
				// The copy goes one byte at a time through buffered streams. The input stream is
				// never closed itself; disconnect in finally releases the connection.
				while ((b = in.read()) != -1) 
				{
				    out.write(b);
				}

				return cacheFile;
				
			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				e.printStackTrace();
				handler_error_captura.sendEmptyMessage(1);
				
			} catch (final IOException e) {
				// A partial file would later be taken for a cached frame.
				cacheFile.delete();
				Log.e(TAG, "Error in downloadBitmap s- " + e);
			} finally {
				if (urlc != null) 
				{
					urlc.disconnect();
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

	
	
	/**
	 * Comprueba si hay una conexion de red disponible.
	 */
	public boolean isOnline() 
	{
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network counts as usable while it is still connecting, not only once it is connected.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) 
			return true;
		
		return false;
	}
	
	
	/********************
	 * 
	 *       THREAD
	 * *****************
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog = new ProgressDialog(
				MRComposActivity.this);

		// can use UI thread here
		protected void onPreExecute() {
			try{
				// MOSTRAR UN PROGRESS DIALOG DURANTE LA CARGA DE LAS IMAGENES
		    	dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
		        dialog.setCancelable(true);
		        dialog.setCanceledOnTouchOutside(false);
	            dialog.show();
			}
			catch(Resources.NotFoundException e)
			{	
				e.printStackTrace();
			}
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final String... args) {
			Log.i(LOG_TAG,"doInBackground");
			try{
				// The list may be null after onDestroy or after an earlier I/O failure, so it is
				// recreated here.
				if(listaImagenes == null)
					listaImagenes = new ArrayList<Imagen>();
				
				if(!listaImagenes.isEmpty())    
					listaImagenes.clear();
				
				//Cargar direcciones
				solicitarDirecciones(numhores);
				//Cargar imagenes
				solicitarImagenes();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		// can use UI thread here
		protected void onPostExecute(final Void unused) {
			dialog.dismiss();
			mostrarUltimaImagen();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		
		switch (id) {
		//Borrar cache imagenes
		case 0:
			alertDialog = new AlertDialog.Builder(MRComposActivity.this)
			.setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked OK: borrar la cache */
		    		if(mImageCache != null){
		    			mImageCache.clearCaches();
		    			Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
		    		}
					}
			})
			.setNegativeButton(R.string.s_alert_dialog_cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					}
			}).create();
			break;   
		}	
		return alertDialog;

	}
}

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

public class MRPACActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();
	
	private static final String TAG = "ImageFetcher";	
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10;                                                                             
	/**
	 * Static, so each new activity replaces it, and the cache built by the last onCreate is shared
	 * by all instances.
	 */
	private static ImageCache mImageCache;
	
	private int height, width;
	
	
	private final static int DIALOG_LIST =1;
	private static final int DELETE_CACHE = 0;
	private static float density;	
	
	private static final int TIEMPOANIM = 1000;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private static boolean centrado;
	private static float desplazamiento;
	
	private static String np;
	static SharedPreferences settings;
	
	private final static String URI_ANTERIORES = "/data/radar/detailed/temp_image/COMPOSITE_PAC/COMPOSITE_PAC_PRECIP_SNOW_";
	private final static String URI_Ultima_Imagen ="/data/radar/detailed/temp_image/COMPOSITE_PAC/COMPOSITE_PAC_PRECIP_RAIN_";
	private final static String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";
	public final static String URI_ABSOLUTE =URI_FORM_ADRESS+"/radar/index_e.html?id=PAC";
	
	private static int numhores;

	private static String hora;
	
	 /** 
	 * el array de urls de las imagenes que vamos a visualizar 
	 */
	public static ArrayList<String> listaURL; 
	
	
	/**
	 * Shared across threads without locking: the refresh task rebuilds it while the UI handler and
	 * the animation thread read it.
	 */
	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();
	private ImageView mapa;
	public static boolean isShowingAnimation =false;
	private static Refresh refreshThread;
	
	private ImageButton ibtnPlay, ibtnSave,ibtnRefresh;
	
	Matrix matrix = new Matrix();
	Matrix savedMatrix= new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist =1f;
	int mode =NONE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		/*Pantalla completa*/
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.radarlandscape);

		//para la información del perfil del usuario
	    settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// A missing "np" key reads as 0. The value is used only as part of the tracking label.
		np = String.valueOf(settings.getInt("np", 0));
		
		mapa = (ImageView) findViewById(R.id.mapa);
		
		//obtenemos el factor de densidad de la pantalla para la conversion
		density = getResources().getDisplayMetrics().density;
		centrado =true;
		
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		
		/*
		 * Setting the title of the Activity
		 */
		setTitle(getString(R.string.s_tituloMRPac));

		isShowingAnimation=false;
	
	
		/*buttons*/    
		ibtnPlay =(ImageButton) findViewById(R.id.btnPlay);
		ibtnSave =(ImageButton) findViewById(R.id.btnSave);
		ibtnRefresh =(ImageButton)findViewById(R.id.btnRefresh);
	
		hora ="";

		ibtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_CACHE);
			}
		});

		ibtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   // Only null is checked. The log below runs on every press, and an empty list starts
			   // an animation that sends no frames.
			   if(listaImagenes != null)
			   {   
					if(!isShowingAnimation)
					{
						isShowingAnimation=true;
						mostrarAnimacion();
						
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
			   }
			}
		});
		
		ibtnRefresh.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "MRPAC", "Pacific"+np, 1);
				if(isOnline())
				{
					try{
					/*Will launch the secondary thread*/
						if(refreshThread!= null)
						{
							refreshThread =null;
							refreshThread = new Refresh();
					
						
							refreshThread.execute();
						}
						else
						{
							refreshThread = new Refresh();
							
							/*Will launch the secondary thread*/
							refreshThread.execute();
						}
						
					}
					catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}
				else
				{
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
				
			}});
		
		
		 /*********************************************************
		 * MatrixTouchListener implementation*********************
		 **********************************************************/
	
		mapa.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imageView = (ImageView)v;
				   
				// Masking the action strips the pointer index bits, so ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP match whichever finger caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					      case MotionEvent.ACTION_DOWN:
					              savedMatrix.set(matrix);
					              start.set(event.getX(),event.getY());
					              mode = DRAG;
					             break;
					            case MotionEvent.ACTION_UP:
					            	if (mode == DRAG)
					                {
					            		// The sum of both movements is 0 only for a tap, which opens
					            		// the radar list.
					            		float movimiento = Math.abs(event.getX() - start.x) + Math.abs(event.getY() - start.y);
					            		if(movimiento==0)
					            		{
					            			showDialog(DIALOG_LIST);
					            		}
					                }
					            // ACTION_UP falls through into this case on purpose, so every
					            // lift, tap or not, ends with mode set to NONE.
					            case MotionEvent.ACTION_POINTER_UP: 
					                mode = NONE;
					                break;
					            case MotionEvent.ACTION_POINTER_DOWN:
					            	oldDist = this.spacing(event);
					               // A second finger closer than 12 pixels to the first is
					               // ignored, which keeps the zoom scale from dividing by a tiny
					               // oldDist.
					               if(oldDist > 12f)
					                {
					               savedMatrix.set(matrix);
					               this.midPoint(mid, event);
					               mode = ZOOM;
					                }
					               break;
					            case MotionEvent.ACTION_MOVE:
					                if (mode == DRAG)
					                {
					                    matrix.set(savedMatrix);
					                    matrix.postTranslate(event.getX() - start.x,    event.getY() - start.y);
					                }
					                else if(mode == ZOOM)
					                {
				                		float newDist = this.spacing(event);
				                		
				                		if(newDist >12f)
				                		{
				                			matrix.set(savedMatrix);
				                			// The scale is relative to the spacing when the second
				                			// finger went down and is applied to savedMatrix, so
				                			// it never compounds between moves. Example: fingers
				                			// from 100 to 150 pixels apart give a scale of 1.5.
				                			float scale = (newDist / oldDist);
				                			matrix.postScale(scale, scale, mid.x, mid.y);
				                		}
					                }
					                break;
					        }
				        imageView.setImageMatrix(matrix);
				        
				        return true;
			}
				/*pre calculo simple para saber el length del vector*/
			private float spacing(MotionEvent event) 
			{
				// Reads pointers 0 and 1, so it may be called only while at least two fingers are
				// down.
				float x = event.getX(0) - event.getX(1);
			    float y = event.getY(0) - event.getY(1);
			    return FloatMath.sqrt(x * x + y * y);
			}
			
			/*Calculara el punto medio de pinza*/
			private void midPoint(PointF point, MotionEvent event) 
			{
			  float x = event.getX(0) + event.getX(1);
			  float y = event.getY(0) + event.getY(1);
			  point.set(x / 2, y / 2);
			}		
			
		});
		
		//Start Refresh, click auto simulation
		ibtnRefresh.performClick();

	}//onCreate
	
   @Override
   public void onDestroy(){
	  Log.i(LOG_TAG, "onDestroy");
	  // A refresh still running is cancelled, and its dialog closed with the window.
	  if (refreshThread != null) {
	  	refreshThread.cancel(true);
	  	refreshThread.dialog.dismiss();
	  }
	  
	   //limpiamos la lista de las urls
	   if(listaImagenes != null)
	   {
		   listaImagenes.clear();
		   listaImagenes =null;
	   }
	 
   	   super.onDestroy();
   }
	
   /**
    * Solicita la url de las imagenes 
    */
	public void solicitarDirecciones(int numhores){

		// The page is parsed as it streams inside the handler. The result is the side effect on
		// listaImagenes, and the numhores argument is never read.
		ResponseHandler<String> responseHandler = new BasicResponseHandler(){

			 @Override
			public String handleResponse(HttpResponse response) {
					StatusLine statusLine = response.getStatusLine();
					HttpEntity entity = null;
					String result = null;
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						entity = response.getEntity();	
						
						String direccion ="";
							
						try {
							//si tenemos ya la lista llena, la borramos
							if(!listaImagenes.isEmpty()){
								listaImagenes =null;
							} 
							
							//volvemos a crear el objeto
							listaImagenes = new ArrayList<Imagen>();
							
							BufferedReader bR=new BufferedReader(new InputStreamReader(entity.getContent()));
							String line="";
							try {
								 do {
						    line = bR.readLine();
						    if(line!=null)
						    {
						    	if(line.contains(URI_Ultima_Imagen)){							    		
						    		
						    		// The cut runs from the path prefix to the first "GIF" after
						    		// it plus its 3 letters. If "GIF" is absent there, substring
						    		// throws and reading stops.
						    		String str = line.substring(line.indexOf(URI_Ultima_Imagen),line.indexOf("GIF", line.indexOf(URI_Ultima_Imagen))+3);
						    		direccion = URI_FORM_ADRESS+str;
						    		//no quiero repetir la direccion, asi que compruebo si esta en lista
						    		Boolean contiene =false;
						    		for (Imagen imagen: listaImagenes)
						    		{
						    			if(imagen.getUrl().equals(direccion))
						    			{
						    				contiene=true;
						    			}
						    		}
						    		if(!contiene)
						    		{
						    			listaImagenes.add(new Imagen(direccion));
						    		}
						    		
						    	}else if (line.contains(URI_ANTERIORES)){
						    		
						    		
						    		//para añadir las imagenes anteriores
						    		
						    		String str = line.substring(line.indexOf(URI_ANTERIORES),line.indexOf("GIF", line.indexOf(URI_ANTERIORES))+3);
						    		direccion = URI_FORM_ADRESS+str;
						    		
						    		//no quiero repetir la direccion, asi que compruebo si esta en lista
						    		Boolean contiene =false;
						    		for (Imagen imagen: listaImagenes)
						    		{
						    			if(imagen.getUrl().equals(direccion))
						    			{
						    				contiene=true;
						    			}
						    		}
						    		if(!contiene)
						    		{
						    			listaImagenes.add(new Imagen(direccion));
						    		}
						    	} //else
						    } //if line
					       }while(line!=null);//do while
					       
					       bR.close();
					       //descartamos la primera direccion de la lista
					       if(!listaImagenes.isEmpty()) listaImagenes.remove(0);
					       
							} catch (IOException e) {
								handler_error_captura.sendEmptyMessage(1);
								e.printStackTrace();
							}
							
						} catch (IOException e) {
							handler_error_captura.sendEmptyMessage(1);
							e.getStackTrace();
						}//try
					}
					else {
						Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
						// A non-200 status leaves the list empty and shows the "no images" toast
						// through the UI handler. The handler's return value is always null.
						handler_error_captura.sendEmptyMessage(0);
			    	}//else							
		return result;
			}	//fin Response	
		};//fin de response handler	
		
		

			try{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpgetMethod = new HttpGet(URI_ABSOLUTE);
			
				client.execute(httpgetMethod, responseHandler);
		
			} catch (ClientProtocolException e) {
				handler_error_captura.sendEmptyMessage(1);
				Log.i(LOG_TAG, "Fallo con protocolo");
				e.getStackTrace();
			} catch (IOException e) {
				handler_error_captura.sendEmptyMessage(1);
				e.getStackTrace();
				Log.i(LOG_TAG, "Fallo con ioException");
				
				// After an IO failure the list is null. solicitarImagenes then throws on it, and
				// the click and onDestroy checks have to handle null.
				if(listaImagenes != null)
				{
					listaImagenes.clear();
					listaImagenes =null;
				}
				
			} catch (Exception e) {
				handler_error_captura.sendEmptyMessage(1);
				e.getStackTrace();
				Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
			}

	}//solicitar direcciones imagenes
	
	 
	private void solicitarImagenes(){
			try {
				for(Imagen imagen: listaImagenes)
				{
					cogerFoto(imagen);
				}
			} catch (Exception e) {
				// One failed image empties the whole list, so a single download error drops the
				// animation entirely.
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}

	}//solicitar imagenes
	
	/**
	 * Descarga y mete en el cache la imagen, y le asigna su fecha.
	 * 
	 * @param img Imagen: la imagen con la dirección donde descargarla.
	 */
	private Boolean cogerFoto(Imagen img) 
	{

		final String url = img.getUrl();
		File f =null;
		Bitmap bitmap = null;
		Boolean capturada=false;
		
		//comprobamos que la imagen no exista ya en la cache
		if(mImageCache !=null){
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}
		if(bitmap ==null)
		{
			
			// Downloading is tried only when the disk cache has no bitmap. A hit there skips the
			// network but still stamps the date.
			f = downloadBitmap(getApplicationContext(), url);
		}
		if(bitmap != null || f != null ){

			img.setDate(getDateImagen(url));
			// Imagen is updated in place, and this set writes the same object back. With no equals
			// override, indexOf finds it by identity.
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada =true;
		}
		
		//limpiamos
		if(bitmap!=null){bitmap.recycle(); 
		}
		return capturada;
		
	}//cogerFoto
	
	/**
	 * 
	 *Nos recorre una por una las Urls de la lista para mostrar las imagenes.
	 */
	private void mostrarAnimacion() 
	{
		Thread animacion  =new Thread(){
			public void run(){
				// Frames are sent from the last index down to 0, one per second, so the animation
				// ends on the newest image, the same index mostrarUltimaImagen shows.
				int numdirecciones=(listaImagenes.size()-1);
				// If the list is empty, numdirecciones starts at -1 and no frame is sent.
				while((numdirecciones)>=0){

					try {
						handler_actualiza_mapa.sendEmptyMessage(numdirecciones);
						numdirecciones--;
						try {
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
						e.printStackTrace();						
						// Clearing the flag lets the Play button start a new animation. It is a
						// plain static field written from this worker thread.
						isShowingAnimation=false;
						
						break;
					}		
				}//while
				isShowingAnimation = false;
			}
		};
		animacion.start();

	}

	/** 
	 * Mostrara la Url de la última imagen
	 */
	private void mostrarUltimaImagen()
	{
		if(listaImagenes != null && !listaImagenes.isEmpty())
		{
			try{
				handler_actualiza_mapa.sendEmptyMessage(0);
				
			}catch(Exception e){
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");			
				}//catch
		}//if
	
	}
	/**
	 * Obtiene la hora de la propia imagen (UTC)
	 * @param direccion 
	 */
	private Date getDateImagen(String direccion)
	{
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        //Nos substrae la url, dejando la fecha en UTC
	        String str = direccion.substring(direccion.indexOf("20"),direccion.indexOf("GIF")-1);
	        
	        Date date = null; 
			try {
				date = sdf.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG,"Fallo al parsear la hora");
				date= null;
			}
	      
	    // The result is null when parsing fails. getHoraImagen then throws, and the handler's
	    // catch skips that frame.
	    return date;
	}
	
    private String getHoraImagen(Date date) 
    {
    	// The formatter uses the device time zone, so the UTC date is shown as local time.
    	return new SimpleDateFormat("HH:mm").format(date);
    }

	
	/**
	 * resizer, para el tamaño de la imagen, segun un factor que
	 * escalara por width y height de la anchura/altura que   
	 * obtendremos segun la dimension de la pantalla
	 */
	public Bitmap resize(float density,float newWidth,float newHeight, Bitmap bitmap)
	{
		// Scale it to size
	   float scaleWidth,scaleHeight;
	   // A single factor keeps the aspect ratio: the larger target side decides it. Example: a 480
	   // by 800 view with a 580 pixel wide image scales by 800/580, about 1.38, on both axes. The
	   // density argument is not used.
	   if (newWidth>newHeight){
		   scaleWidth = newWidth / bitmap.getWidth();
		   scaleHeight = scaleWidth;
	   }
	   else{
		   scaleHeight = newHeight / bitmap.getHeight();
		   scaleWidth = scaleHeight;
	   }
	   // Create a matrix for the manipulation
	   Matrix matrixmapa = new Matrix();
	   // Resize the bitmap
	   matrixmapa.postScale( scaleWidth, scaleHeight );
	   
	   // If memory runs out, the unscaled bitmap is returned.
	   try{
	   // "Recreate" the new bitmap
	   bitmap = Bitmap.createBitmap(
	     bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixmapa, true);
	   
	   }
	   catch(OutOfMemoryError out)
	   {
		   System.out.println("Error de memoria");
		   out.getStackTrace();
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
	   }
	   
	   return bitmap;
	   			
	}
	
	/**
	 *  Handler que se encargara de actualizar la bitmap, en un thread secundario
	 *  para poder mostrar la imagen en el thread primario de la UI 
	 */
	private final Handler handler_actualiza_mapa = new Handler(){
		 @Override
		 public void handleMessage(Message msg) { 
			 Bitmap imagenmapa= null;
			 try{
				 if(!listaImagenes.isEmpty()){
				 	// msg.what is the list index. An index past the end, after the list was
				 	// rebuilt, is caught as IndexOutOfBoundsException.
				 	Imagen imagen = listaImagenes.get(msg.what);
			 		String url = imagen.getUrl();
			 		
			 		//coger la imagen desde cache
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if( imagenmapa == null){
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					if(imagenmapa==null){
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
								File file =  downloadBitmap(getApplicationContext(), url);
						    	if(file!=null){
						    		//Comprobación de que se ha cogido bien l imagen...
						    		imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							    	if(imagenmapa!=null)
							    	{
							    		mImageCache.addBitmapToCache(url, imagenmapa);
							    	}
						    	}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					} 
					if(imagenmapa!=null)  
					{
						//obtenemos las dimensiones del layout de la central
						width = mapa.getWidth();
						height = mapa.getHeight();
						
						try{
							imagenmapa = resize(density, width, height, imagenmapa);
						
						}catch (OutOfMemoryError oom) {
				        	  Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
				        	  oom.getStackTrace();
						}
						if(imagenmapa!= null)
			    		{  
							//obtenemos la hora y la colocamos
							// A frame whose first download failed has no date yet; it gets it here.
							Imagen fotograma = listaImagenes.get(msg.what);
							if (fotograma.getDate() == null) fotograma.setDate(getDateImagen(fotograma.getUrl()));
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							MRPACActivity.this.setTitle(hora+" - "+getString(R.string.s_tituloMRPac));
		
							//actualización mapa
							mapa.setImageBitmap(imagenmapa);
			    			// Vertical centering is applied only once per launch, from the first
			    			// image shown, because later drags and zooms change the same matrix.
			    			if(centrado)
			    			{
			    				RelativeLayout rl = (RelativeLayout) findViewById(R.id.RlayoutImagen1);
				    			// Example: a 600 pixel high layout with a 400 pixel image gives an
				    			// offset of 100, shifting the image down by 100.
				    			desplazamiento = ((float) rl.getHeight()-imagenmapa.getHeight())/2;
				    			matrix.postTranslate(0,desplazamiento);
				    			mapa.setImageMatrix(matrix);
			    			
			    				centrado=false;
			    			}
			    		}
			    	}
				 }//if no vacio 
				 
			 }catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
			
		 }//handlemessage
	
		
	};
	
	/** 
	 * Una vez que se lanza el thread, este manda
	 * un mensaje a un handler para mostra el error a partir del 
	 * Mensaje enviado
	 */
	private final Handler handler_error_captura = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// what 0 means no addresses could be read, what 1 means an image URL returned no file.
			// Other values are ignored.
			switch (msg.what)
			{
			case 0: 
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG ).show();
				break;
			case 1: 
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG ).show();
				break;
			}//switch
			super.handleMessage(msg);
		}//handlemessage
	};/*Final de errores de captura*/

	
    /** 
     * Descarga la imagen de la url en el directorio de la cache
     * @param context
     * @param urlString
     * @return el fichero de la cache, o null si no se pudo descargar
     */
	public File downloadBitmap(Context context, String urlString ) {
	    final int IO_BUFFER_SIZE = 8192;
	    final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);

	    DiskLruCache cache = null;
	    HttpURLConnection urlConnection = null;
	    BufferedOutputStream out = null;
	    File file = null;
	    cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE );  

	    // The path comes from the cache's own mapping of the URL, so the downloaded file lands
	    // where DiskLruCache will look for it.
	    file = new File(cache.createFilePath(urlString));

	    // A cached key returns the existing file without any network access.
	    if(cache.containsKey(urlString)) {
		       /*The memory cache automatically removed it. But we downloaded it in the past, so no
		         need to do it again.*/
		        Log.d(TAG, "downloadBitmap - found in http cache - " + urlString );    
		    	
		        return file;
		    } 

		    Log.d(TAG, "downloadBitmap - downloading - " + urlString ); 
	    try {
	        final URL url = new URL(urlString);
	        urlConnection = (HttpURLConnection) url.openConnection();
	        final InputStream in = 
	            new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
	        out = new BufferedOutputStream(new FileOutputStream(file), IO_BUFFER_SIZE);

	        int b;
	        // Copies one byte at a time; the buffered streams keep this from making a system call
	        // per byte. The input stream is never closed here, only the connection is
	        // disconnected.
	        while ((b = in.read()) != -1) {
	        	out.write(b);
	        }
	        return file;
	    } catch (FileNotFoundException fnf){
	    	Log.e(TAG, "Error in downloadBitmap - " + fnf);
	    	fnf.printStackTrace();
	    	// A missing file (for example HTTP 404) shows the "images not available" toast. Other
	    	// IO errors return null silently.
	    	handler_error_captura.sendEmptyMessage(1);

		    file=null;
	    } catch (final IOException e) {
	        // A partial file would later be taken for a cached frame.
	        file.delete();
	        Log.e(TAG, "Error in downloadBitmap s- " + e);
	        file=null;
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
	    }//try

	    // Reached only after an exception, so null always means the download failed.
	    return null;
	}//downloadBitmap
	
	/******************************************************
	 * AsyncTask imagenes.
	 * <p><p>
	 * Gestión de tareas secundarias. 
	 * Primer tipo: el parámetro String se usará en el doInBackground();
	 * Segundo tipo: el parámetro Void se usaría en el método: onProgressUpdate
	 * Tercer tipo: El parámetro Void se usará en el método: onPostExecute
	 */
	
	public class Refresh extends AsyncTask<String, Void, Void>
	{
		/**
		 * Created with the activity as context, so the dialog belongs to this Activity instance.
		 */
		ProgressDialog dialog = new ProgressDialog(MRPACActivity.this);
		
		@Override
		protected void onPreExecute() {
			 //Dialog - show message
			try{
				
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

		} 
		
		/*Background thread, el cual lanza las peticiones de captura y descarga*/
		@Override
		protected Void doInBackground( String... urls) 
		{ 
			Log.i(LOG_TAG, "doInBackground");
			try{

				 // Runs on the worker thread. onDestroy may have set the list to null, so it is
				 // recreated here.
				 if(listaImagenes == null) listaImagenes = new ArrayList<Imagen>();
				 if(!listaImagenes.isEmpty()) listaImagenes.clear();
				 
				//capturamos por web las direcciones de las imagenes
				solicitarDirecciones(numhores);
		
				//bajamos las imagenes
				solicitarImagenes();
			
			 }catch(Exception e) {
				 e.printStackTrace();
			 }
		return null; 
		}//backg
		

		@Override
		protected void onPostExecute( Void unused) {
					
			// dismiss runs even when loading failed, and mostrarUltimaImagen then shows nothing if
			// the list is null or empty.
			dialog.dismiss();
			//actualizamos el mapa con la ultima imagen
			mostrarUltimaImagen();
			
		}//post

	}//asynctask
	
	
	/**
	 * comprobacion de la existencia de conexion a la red
	 * Requiere de la propiedad permiso de comprobacion
	 * y acceso a los estados de la red.
	 * @return	boolean 
	 */
	public boolean isOnline() 
	{
	       ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	       NetworkInfo ni = cm.getActiveNetworkInfo();
	       // Connected or still connecting counts as online, so a request can start before the
	       // link is fully up.
	       if (ni != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
	    	   return true;
	       else
	    	   return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	     Dialog dialog = null;
	     AlertDialog.Builder builder=null;
	    
	     switch(id) {
	    //Dialog de confirmación de acción de borrado de caché
		    case DELETE_CACHE:
		    	builder = new AlertDialog.Builder(this);
		        dialog = builder
		            .setIcon(R.drawable.ic_menu_delete)
		            .setTitle(R.string.s_alert_dialog_two_buttons_title)
		            .setMessage(R.string.s_alert_dialog_delCache)
		            .setPositiveButton(R.string.s_alert_dialog_ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	if(mImageCache!= null)
		                    	{
		                    		mImageCache.clearCaches();
		                        	Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
		                    	}
		                    }
		                })
		            .setNegativeButton(R.string.s_alert_dialog_cancel,
		                   new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
	
		                        /* User clicked Cancel */
	
		                    }
		                })
		           .create();
	        break;
	    case DIALOG_LIST:
	    	builder = new AlertDialog.Builder(this);
	    	dialog = builder
	    	.setTitle(R.string.s_title_dialog_regPacific)
	    	.setItems(R.array.select_dialog_regPacific, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which) {
	        		//llamamos a la división de pacifico
	    			Intent intent = new Intent(getApplicationContext(),DopPacActivity.class);
	        		// Item 0 of the list has no case, so choosing it does nothing. Items 1 to 11
	        		// map, in order, to the radar codes passed as "doppler".
	        		switch (which) {
	    			case 1://Victoria
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XSI");
	    				intent.putExtra("typeradar", "PRECIP");
	    				// "lugar" carries the place name, as the single radars read it.
	    				intent.putExtra("lugar", getString(R.string.s_tituloVictoria));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 2://Aldergrove
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "WUJ");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloAldergrove));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 3://Silver Star Mountain
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XSS");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloSilver_Star_Mountain));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;   
	    			case 4: //Prince George
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XPG");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloPrince_George));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break; 
	    			case 5: //Spirit River
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "WWW");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloSpirit_River));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 6: //Carvel
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "WHK");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloCarvel));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 7: //Strathmore
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XSM");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloStrathmore));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 8: //Schuler
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XBU");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloSchuler));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 9: //Jimmy Lake
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "WHN");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloJimmy_Lake));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 10: //Radisson
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XRA");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloRadisson));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			case 11: //Bethune
	    				/*Put the strings from the next activity*/
	    				intent.putExtra("doppler", "XBE");
	    				intent.putExtra("typeradar", "PRECIP");
	    				intent.putExtra("lugar", getString(R.string.s_tituloBethune));
	    				//Run the next activity
	    				 startActivity(intent);
	    				break;
	    			}//switch
	    		}
	    	})
	    	.create();
	    	break;
	     }//switch
	    return dialog;
	}//dialog
	
}//class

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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GEastCanActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();

	private static final String URI_FORM_ADRESS = "http://www.weatheroffice.gc.ca";
	private static String URI_IMAGES;
	private static String URI_ABSOLUTE;
	
	private ImageButton ibtnRefresh, ibtnPlay, btnFavorito; 

	private ImageView mapa;

	private static int numImagenes;	

	static SharedPreferences settings;	//gestor de preferencias
	private static String np;
	
	private static ImageCache mImageCache;	//cache
	private static float density;
	
	public static ArrayList<String> listaURL;

	private int width;
	private int height;

	private static List<Imagen> listaImagenes = new ArrayList<Imagen>();

	private static Refresh refreshThread;

	private static int widthDevice;
	private static String hora;	//indica la hora de cada imagen descargada

	private static int numhores = 3;
	private static boolean centrado = false;
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10;
	private static final String TAG = "ImageFetcher";
	public static boolean isShowingAnimation = false;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;	
	private static final int DELETE_CACHE = 0; 
	private static final int TIEMPOANIM = 1000;
	
	 Matrix matrix = new Matrix();
	 Matrix savedMatrix = new Matrix();
	 PointF start = new PointF();
	    PointF mid = new PointF();
	    float oldDist = 1f;
	    int mode = NONE;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		
		
		// Two images per hour.
		numImagenes = numhores*2;
		
		URI_ABSOLUTE = "http://text.www.weatheroffice.gc.ca/satellite/animateweb_e.html?imagetype=satellite&imagename=goes_ecan_1070_m_..................jpg&nbimages=1&clf=1";
		URI_IMAGES = "theImagesComplete[";
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		settings = getSharedPreferences("perfil",MODE_PRIVATE);	//inicializar
		
		// np is only used as a label in the tracked events.
		np = String.valueOf(settings.getInt("np", 0));
		
		density = getResources().getDisplayMetrics().density;
		centrado = true;
		//setear el layout principal
		setContentView(R.layout.radarsat);
		
		//cache
		  mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		//cargar el titulo
		setTitle(getString(R.string.s_titulo_satCanEast_IR));

		isShowingAnimation = false;		
		
		//inicializar objetos
		mapa = (ImageView)findViewById(R.id.mapa);	//imageview mapa (contiene la animacion)
		ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);

		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);	//boton refrescar imagenes
		ibtnRefresh.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				//GOOGLE ANALYTICS
				EasyTracker.getTracker().trackEvent("Button Click", "Refresh_Sat", "GoesEastCanada " + np, 1);
				
				if (isOnline()){
					try{
						// Both branches start a new task. The previous one is not cancelled and
						// can still finish and update the map.
						if (refreshThread != null)
						{
							refreshThread = null;
							//creamos un nuevo hilo para refrescar imagenes
							refreshThread = new Refresh();
							refreshThread.execute();
						}
						else
						{
							refreshThread = new Refresh();
							refreshThread.execute();
						}						
					}catch(Exception e)
					{
						Log.i(LOG_TAG,"Fallo al cargar imagenes");
						e.printStackTrace();
					}
					
				}
				else{	//no esta online
					//alert
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), 				
		   				 	getString(R.string.s_alerta_conexion));
				}
			}
		});
		
		//mostrar la animacion por la pantalla
		ibtnPlay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if(listaImagenes!=null){
					if(!isShowingAnimation){
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					// Logged on every press, even when images exist.
					Log.d(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});
		
		 mapa.setOnTouchListener(new View.OnTouchListener() {
		 
			 public boolean onTouch(View v, MotionEvent event) {
				 ImageView view = (ImageView) v;
				 float scale;
				 
				// handle touch events here
				 switch (event.getAction() & MotionEvent.ACTION_MASK) {
				 case MotionEvent.ACTION_DOWN:
					 // Each gesture starts from the saved matrix, so moves are applied relative to
					 // the touch-down state rather than accumulating per event.
					 savedMatrix.set(matrix);
					 start.set(event.getX(), event.getY());
					 mode = DRAG;
					 break;
				 case MotionEvent.ACTION_UP:
					 case MotionEvent.ACTION_POINTER_UP:
						 mode = NONE;
					 break;
				 case MotionEvent.ACTION_POINTER_DOWN:
					 oldDist = spacing(event);
					 // Ignores two-finger touches closer than 12 px, so a near-zero distance does
					 // not become a divisor in the scale.
					 if (oldDist > 12f)
					 {
					 savedMatrix.set(matrix);
					 midPoint(mid, event);
					 mode = ZOOM;
					 }
					 break;
					 
				 case MotionEvent.ACTION_MOVE:
					 
					if (mode == DRAG)
					 {
						 matrix.set(savedMatrix);
						 matrix.postTranslate(event.getX() - start.x, event.getY()-
						 start.y); //create the transformation in the matrix of points
						 
					 }
					 else if (mode == ZOOM)
					 {
						 //pinch zooming
						 float newDist = spacing(event);
							 if (newDist > 12f)
							 {
								 matrix.set(savedMatrix);
								 // The scale is relative to the spacing at the second finger's
								 // down. With 100 px at down and 150 now, it is 1.5 around the
								 // saved midpoint.
								 scale = newDist/oldDist; //if scale > 1 means zoom in...if scale < 1 means zoom out
								 matrix.postScale(scale, scale, mid.x, mid.y);
							 }
						 
					 }
					 
					 break;
			 }
			 			 
			// perform the transformation
				 view.setImageMatrix(matrix); 
				 return true;		 	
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
		
		// The initial download is started by simulating a press, so the same online check and
		// tracking apply.
		ibtnRefresh.performClick();
	}
	
	public void onDestroy()
	{
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled, and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		
		if(listaImagenes != null && !listaImagenes.isEmpty())
		{
			listaImagenes.clear();
			listaImagenes = null;
		}		
		
		super.onDestroy();		
	}
	
	public void solicitarDirecciones(int numhores)
	{
		  ResponseHandler<String> responseHandler = new BasicResponseHandler(){
		public String handleResponse(HttpResponse response) {
		StatusLine status = response.getStatusLine(); 
		if(status.getStatusCode() == HttpURLConnection.HTTP_OK) //200
		{
			HttpEntity entity = response.getEntity();
			String s;
			
			
			int i;
			int j;
		
			try{
				if(!listaImagenes.isEmpty()){
					listaImagenes = null;
				}
				
				listaImagenes = new ArrayList<Imagen>();
				listaURL = new ArrayList<String>();
				  BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
				  
				  try
					{
						//mientras no sea null.
						while((s = br.readLine()) != null)
						{								
							// A matching line must contain the array name but not the loop form
							// indexed by "i". The path runs from the first "/" to the end of the
							// first "jpg" and is prefixed with the host.
							if(s.contains(URI_IMAGES) && !s.contains(URI_IMAGES+"i"))	//detectar direccion
							{															
								//hallar los indices
								i = s.indexOf("/");
								j = s.indexOf("jpg")+3;
								s = s.substring(i, j);
								s = URI_FORM_ADRESS + s;
								listaURL.add(s);	//añadir la cadena url al ArrayList
							}
						}
						
						// No addresses matched. Message 0 shows the "no images" toast.
						if(listaURL.isEmpty()){ //error no se han capturado las imagenes
							  handler_error_captura.sendEmptyMessage(0);	//error
						}
						else{
							//rellenar el array listaImagenes con las direcciones.
							int e = 0;
							// Starts numImagenes positions before the last entry, so numImagenes+1
							// images are taken. With numhores 3: 6, so 7 images. If fewer URLs
							// were found, all of them are taken.
							int p = Math.max(0, listaURL.size()-1-numImagenes);
							
							while(p < listaURL.size()){
								Imagen imagen = new Imagen(listaURL.get(p));
								//asignar su fecha
								imagen.setDate(getDateImagen(imagen.getUrl()));
								//añadir la imagen a la lista
								listaImagenes.add(e, imagen);
								
								e++;
								p++;
								
							}
						}	
						
						br.close(); 
				  }
					catch (IOException ex)
					{
						handler_error_captura.sendEmptyMessage(1);
						ex.printStackTrace();
					}finally{
						// listaURL is set to null after every parse that found addresses, so it
						// only lives during one response.
						if(!listaURL.isEmpty()){
							listaURL.clear();
							listaURL = null;
						}
					}
			}catch(IOException e)
			{
				handler_error_captura.sendEmptyMessage(1);
				e.getStackTrace();
			}
		}else
		{
			Log.i(LOG_TAG,"Fallo al capturar web, status != 200");
			handler_error_captura.sendEmptyMessage(0); //error al capturar
		}
		// The result is unused. The handler fills listaImagenes and listaURL as side effects.
		return null;
		}
		};
		
		  try
		  {
			DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
            client.execute(httpMethod, responseHandler);
		  
		}catch(ClientProtocolException e)
		{
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG,"Fallo con protocolo");
			e.getStackTrace();
		}catch(IOException e)
		{
			handler_error_captura.sendEmptyMessage(1);
			Log.i(LOG_TAG,"Fallo con ioException");
			// The list is set to null here. Refresh.doInBackground recreates it on the next run,
			// but mostrarAnimacion and handler_actualiza_mapa would hit a null in the meantime.
			if(listaImagenes != null && !listaImagenes.isEmpty())
			{
				listaImagenes.clear();
				listaImagenes = null;
			}
			e.getStackTrace();
		}
		catch(Exception e)
		{
			e.getStackTrace();
			 handler_error_captura.sendEmptyMessage(1); 	 //Toast error al capturar animacion
				Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");	
		}
	}
	
	/**
	 * Descarga a la cache de disco las imagenes de listaImagenes y asigna su fecha
	 */	
	private void solicitarImagenes()
	{
		try
		{			
			// cogerFoto replaces each item with itself by index during the loop, which does not
			// change the list size. Any exception empties the whole list.
			for (Imagen img : listaImagenes)
			{
				cogerFoto(img);
			}			
			
		}catch(Exception e)
		{
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}		
	}
	
	/**
	 * Busca la imagen de la url en la cache de disco y si no esta la descarga;
	 * si se ha conseguido asigna su fecha. Devuelve si la imagen se ha capturado
	 */
	private Boolean cogerFoto(Imagen img){
		
		Bitmap imagendescargada = null;
		
		String url = img.getUrl();
		File foto = null;
		Boolean capturada = false;
		
		//1.- get from cache
		if(mImageCache != null){
			imagendescargada = mImageCache.getBitmapFromDiskCache(url);
		}
		
		if(imagendescargada == null){
			//2.- download
			foto = downloadBitmap(getApplicationContext(),url);
		}
	
		// The image counts as captured if it came from the disk cache or a file was written. The
		// cache bitmap is recycled right after, since only its presence matters here.
		if(imagendescargada != null || foto != null){
			
			img.setDate(getDateImagen(url));	//asignar su fecha
			listaImagenes.set(listaImagenes.indexOf(img), img);	//reemplazar la imagen

			capturada = true;
		}
		
		if(imagendescargada!=null)
			imagendescargada.recycle();
		
		return capturada;
	}
	
	private void mostrarAnimacion()
	{
		// Runs off the UI thread and only posts indices. Each frame is drawn by
		// handler_actualiza_mapa on the main thread. The flag stops overlapping runs until the
		// loop ends.
		new Thread() {			
		public void run() 
		{
			try
			{
				for (int i = 0; i < listaImagenes.size(); i++)
		 		{							
					handler_actualiza_mapa.sendEmptyMessage(i);
					try {
						sleep(TIEMPOANIM);	//milisegundos
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}catch(Exception e)
			{
				Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
				e.printStackTrace();
				isShowingAnimation = false;
			}				
			isShowingAnimation = false;
		}
		}.start();
	}
	
	/**
	 * Mostrar la ultima imagen del ArrayList, la mas reciente.
	 */
	private void mostrarUltimaImagen(){
		
		if(listaImagenes!=null && !listaImagenes.isEmpty()){
			try{
					handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}			
	}
	
	/**
	 * Recibe como entrada como direccion de una imagen y devuelve la fecha de forma Date, 
	 * para poder posteriormente cambiar a 24h y mostrar.
	 */
	private Date getDateImagen(String direccion)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		// Addresses carry UTC times. getHoraImagen formats with the device's default zone, so the
		// title shows local time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	//GMT
		// The address is normalised into yyyy_MM_dd_HH_mm by turning "@" and "h" into "_". The
		// date is cut from the first "20" up to "m.jpg", so the whole address must contain
		// neither character before that point and years must start with 20.
		direccion = direccion.replace("@", "_").replace("h", "_");
		int i = direccion.indexOf("20");
		int j = direccion.indexOf("m.jpg");
		// If either marker is missing, indexOf gives -1 and substring throws. The parse yields
		// null on a format mismatch.
		direccion = direccion.substring(i, j);	//rellenar fecha con la cadena hallada
		Date d = null;
		try{
			d = sdf.parse(direccion);	//parsear a Date
		}catch (ParseException e){
			e.printStackTrace();
			Log.i(LOG_TAG,"Fallo al parsear la hora");
		}
		return d;		
	}
	
	/**
	 * d must be non-null. format throws on null, which the caller's catch swallows.
	 */
	private String getHoraImagen(Date d)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		return sdf.format(d);
	}
	
	/** ~bitmap -> ~bitmap
	 * -new height: alto de bitmap
	 * -imagenmapa2: bitmap sin redimensionar
	 * =
	 * Escala imagenmapa2 manteniendo la proporcion
	 * para que su alto sea -new height,
	 * usando matrizes. density y newWidth no se usan
	 */
	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa2)
	{
		Bitmap bitmapOrig = imagenmapa2;

		// Only the height is matched. The width follows the same factor, so aspect ratio is kept.
		float varY = newHeight / imagenmapa2.getHeight();
		
		Matrix matrixmapa = new Matrix();
		
		//misma escala en x e y
		matrixmapa.postScale(varY, varY);
		
		try
        {
			//creando nuevo objeto bitmap a partir del anterior, para usar con la matriz
			imagenmapa2 = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
		}
        catch(java.lang.OutOfMemoryError out)
        {
        	System.out.println("Error de memoria");
        	out.getStackTrace();
        }catch (Exception e) {
			e.printStackTrace();
		}
		
		// If createBitmap fails, the unscaled bitmap is returned.
		return imagenmapa2;
	}
	
	/*
	 * Download a bitmap from a URL, write it to a disk and return the File pointer
	 * This implementation uses a simple disk cache.
	 * 
	 * param context The context to use
	 * param urlString The URL to fetch
	 * return The cache file, null if it cannot be downloaded
	 */
	  public File downloadBitmap(Context context, String urlString) {
		  
		  // Try and fetch the bitmap from the cache
		  
		  File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		  DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		  
		  // The file path is derived from the URL whether or not it is already cached.
		  File cacheFile = new File(cache.createFilePath(urlString));		  
		  
		  if (cache.containsKey(urlString)) {			
			  Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		  }else{
		  
			  HttpURLConnection urlConnection = null;
			  BufferedOutputStream out = null;
			  
			  Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			  
			  try {
				  URL url = new URL(urlString);
					urlConnection =	(HttpURLConnection) url.openConnection();
			
				  InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);				  
				  out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
				  
				  // Transferir bytes del inputstream al outputstream
		        int b=0;
		        // Copies byte by byte through 8192-byte buffers. A partial file is deleted if
		        // the copy fails midway.
		        while ( (b = in.read()) != -1 ){
		            out.write(b);
		        }
			  }catch (final FileNotFoundException e) {
				  Log.e(TAG, "Error in downloadBitmap - " + e);
				  e.printStackTrace();
				  // Only a missing resource raises the "images not available" toast. Other IO
				  // errors just return null.
				  handler_error_captura.sendEmptyMessage(1);
				  cacheFile = null;
			  } catch (final IOException e) {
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
	
	public boolean isOnline()
	{
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Counts a connection still being set up as online.
	    if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	        return true;
	    }
	    	return false;
	}	

	public class Refresh extends AsyncTask<String, Void, Void >
	{
		/**
		 * The dialog is cancelable, but cancelling does not stop the task.
		 */
		ProgressDialog dialog = new ProgressDialog(GEastCanActivity.this);
		@Override
		protected void onPreExecute()
		{
			try{
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}catch(Resources.NotFoundException e){
				e.printStackTrace();
			}	
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG,"doInBackground");
			
			try
			{
				// listaImagenes may have been nulled by onDestroy or a failed download, so it is
				// recreated here.
				if(listaImagenes == null)
				{
					listaImagenes = new ArrayList<Imagen>();
				}
				if(!listaImagenes.isEmpty())
				{
					listaImagenes.clear();
				}
				//rellena la lista con las imagenes para animar
				solicitarDirecciones(numhores);
				solicitarImagenes();
			}catch(Exception e){	//si falla
				e.printStackTrace();				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{	
		dialog.dismiss();
		  
		  //desplazar el mapa solo en la primera carga
		  	if(centrado){
		  	// Shifts the map left by a fifth of its width, only on the first load after onCreate.
		  	matrix.postTranslate(-mapa.getWidth()/5, 0); 
		  	
		  	mapa.setImageMatrix(matrix); 
		  	
		  	centrado = false;
		  	}
		  	
		  	// Index 0 is the oldest of the selected images, because they are added in ascending
		  	// address order.
		  	mostrarUltimaImagen();
		}
	}
	
	////////dialog deleteCache
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DELETE_CACHE:
        		builder.setIcon(R.drawable.ic_menu_delete)
                .setTitle(R.string.s_alert_dialog_two_buttons_title)
                .setMessage(R.string.s_alert_dialog_delCache)  
                .setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	//borrado de la cache
                    	if(mImageCache != null){
                    		mImageCache.clearCaches();
                    		
                    		Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
                    	}
                    	
                    }
                })
                .setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog = builder.create();   
                break;
        }
        return dialog;
    }
	
	/**
	 * This Handler shows on the map the image at position msg.what of listaImagenes
	 */
	private final Handler handler_actualiza_mapa = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try {
				// msg.what is the list index. Out-of-range values are caught below.
				if(!listaImagenes.isEmpty()){	
					
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
					
					if (imagenmapa == null) {
						  imagenmapa = mImageCache.getBitmapFromDiskCache(url);
						  
					}
					
					if(imagenmapa == null){
						// The download runs on another thread, off the UI thread; once the frame is cached
						// this index is asked for again.
						final int indice = msg.what;
						new Thread() {
							public void run() {
								Bitmap imagenmapa = null;
						
								File imagendescargada = downloadBitmap(getApplicationContext(), url);
						
								if(imagendescargada != null){
									imagenmapa = mImageCache.getBitmapFromDiskCache(url);
									//3.- store bitmap in cache
									if(imagenmapa != null){
										mImageCache.addBitmapToCache(url, imagenmapa);
									}
							
								}
								if (imagenmapa != null) handler_actualiza_mapa.sendEmptyMessage(indice);
							}
						}.start();
					}
					
					if (imagenmapa != null) {
						
						
						width = mapa.getWidth();
						height = mapa.getHeight();
						
						try{
							imagenmapa = resize(density,width,height,imagenmapa);
						}
						catch(java.lang.OutOfMemoryError oom)
				        {
				        	Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
				        	oom.getStackTrace();
				        }
				                
						if(imagenmapa!=null)
						{								
							// The hour displayed comes from the image date set in
							// solicitarDirecciones.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());	//capturar hora de imagen
							setTitle(hora+" - "+getString(R.string.s_titulo_satCanEast_IR));	//cambiar la hora en el titulo
							mapa.setImageBitmap(imagenmapa);
						}
					}
				}			
			
		} catch(IndexOutOfBoundsException e) {
			Log.i(LOG_TAG,"error al cargar imagen en UI");
			e.printStackTrace();
		} catch(Exception e) {
			Log.i(LOG_TAG,"error al cargar imagen en UI");
			e.printStackTrace();
		}
}};
	
	
	/**
	 * This Handler gets a call whenever an error on the capture process occurs
	 */
	private final Handler handler_error_captura = new Handler()
	{
		//Error
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_sin_imagenes), Toast.LENGTH_LONG).show();
				break;
				case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
				break;
			}
			// Message 0 shows the "no images" toast. The cache-clearing dialog is
			// built separately in onCreateDialog.
			super.handleMessage(msg);
		}
	};
	
	}

/*
 * Shows a downloaded national weather map in a full-screen image view that the user can drag and
 * pinch-zoom. Each resume clicks the refresh button, which, when a network is up, starts a Refresh
 * task: it shows a progress dialog, downloads and decodes the image into the static ultimagen
 * holder on a worker thread, then posts to handler_actualiza_mapa. That handler, on the UI thread,
 * scales the bitmap to the view, centres it once and displays it. Download failures reach
 * handler_error_captura as a toast. The map handler and the touch listener share the matrix field,
 * so gestures move the same transform that centring set.
 */
package com.solnetix.metradarcan.forecast;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.util.AlertDialogs;
import com.solnetix.metradarcan.util.Imagen;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrentConditionsActivity extends TrackedActivity {
	private String LOG_TAG = this.getClass().getName();
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	/**
	 * Static holders outlive any single instance; onCreate replaces ultimagen with a new Imagen
	 * for URL.
	 */
	private static Imagen ultimagen = null;
	private static String hora = null;
	
	private final String URL = "http://weather.gc.ca/data/wxoimages/wocanmap0_e.jpg";
	/**
	 * The most recently started Refresh task; onDestroy cancels it and closes its dialog.
	 */
	private static Refresh refreshThread;
	private static float density = 0;
	private int width;
	private int height;
	/**
	 * onCreate sets this and the map handler clears it after translating the matrix, so later
	 * refreshes keep the user's pan and zoom.
	 */
	private static boolean centrado;
	static Rect bordes;
	
	/**
	 * matrix is the live transform on the map; savedMatrix is a snapshot taken when a gesture
	 * starts, so each move is recomputed from it instead of compounding.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * DRAG follows one finger down, ZOOM a second finger more than 12 pixels away, and NONE any
	 * finger lifting.
	 */
	int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static SharedPreferences settings;
	private static String np;
	
	/**
	 * Scales uniformly, keeping the aspect ratio: fit to the view's width in portrait, to its
	 * height in landscape. Example: a 600x400 image in a 300x500 portrait view gets scale 300/600
	 * = 0.5 and comes out 300x200.
	 */
	public Bitmap resize(float density,float maxAncho,float maxAlto,Bitmap imagenmapa,String posicion){
		int imageWidth = imagenmapa.getWidth();
	    int imageHeight = imagenmapa.getHeight();
	    
	    float scaleWidth = 0;
	    float scaleHeight = 0;
 
		if (posicion.equals("portrait")) {
		    scaleWidth = maxAncho / imageWidth;
			scaleHeight = scaleWidth;
		}
		else if(posicion.equals("landscape")){
			scaleHeight = maxAlto / imageHeight;
			scaleWidth = scaleHeight;
		}
		// Create a matrix for the manipulation
		 Matrix matrixmapa = new Matrix();
		 // Resize the bit map
		 matrixmapa.postScale(scaleWidth, scaleHeight);
		 // Both catch blocks only log, so on failure the unscaled source bitmap is returned.
		 try {
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
						 imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		}
		catch(Exception e){
			 e.printStackTrace();
		 }
		 return imagenmapa;
	}
	
	/**
	 * One download: onPreExecute and onPostExecute run on the UI thread, doInBackground on a
	 * worker thread.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
    	ProgressDialog dialog = new ProgressDialog(CurrentConditionsActivity.this);
    	@Override
    	protected void onPreExecute() {
    		try{
	        	dialog.setMessage(getString(R.string.s_current_conditions));
	        	// Back can close the dialog but a touch outside cannot; closing it sets no
	        	// listener, so the download keeps going.
	        	dialog.setCancelable(true);
	        	dialog.setCanceledOnTouchOutside(false);
	        	dialog.show();
		    }catch(Resources.NotFoundException e){
		    	e.printStackTrace();
		    }
    	} 
    	@Override
		protected Void doInBackground(String... arg0) {
			Log.i(LOG_TAG, "doInBackground");
    		// Any exception here is only printed; onPostExecute still runs and redraws from
    		// whatever bitmap ultimagen holds.
    		try{
    			solicitarImagen();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
			return null;
    	}
    	@Override
 	   protected void onPostExecute(Void unused) {
	   		dialog.dismiss();
	   		mostrarImagen();
    	}
    	private void solicitarImagen() throws IOException{
    		 InputStream is = null;
    		  try {
    			  URL url = new URL(URL);
    		      URLConnection ucon = url.openConnection();
    		      is = ucon.getInputStream();			    
    			  if(is != null){
    				  // decodeStream returns null for data it cannot decode, and that null is
    				  // stored as well.
    				  ultimagen.setBitmap(BitmapFactory.decodeStream(is));
  					  is.close(); 
    			  }
    		 }catch (MalformedURLException e) {
  				e.printStackTrace();
  			 }catch(Exception e){
  				e.printStackTrace();
  				if(!isCancelled()) handler_error_captura.sendEmptyMessage(1);
  			 }finally{
  				if(is != null){
  					is.close();
  				}  					
    		}
    	}
	    private void mostrarImagen(){
	    	handler_actualiza_mapa.sendEmptyMessage(0);
	    }
	}
	
	/**
	 * Built during construction on the UI thread, so a no-argument Handler delivers its messages
	 * there, where the views may be touched.
	 */
	private final Handler handler_actualiza_mapa = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try{
				String posicion;
				Bitmap imagen;
				Bitmap imagenmapa = null;
				ImageView mapa = (ImageView) findViewById(R.id.mapa);
				if(ultimagen != null){
					    imagen = ultimagen.getBitmap();
					    width = mapa.getWidth(); 
					    height = mapa.getHeight();
					    // The view's own shape decides the fit, not the device orientation: a view
					    // narrower than it is tall counts as portrait.
					    if(mapa.getWidth() < mapa.getHeight()){
					    	posicion = "portrait";
					    }
					    else{
					    	posicion = "landscape";
					    }
					    try{
					    	imagenmapa = resize(density,width,height,imagen,posicion);
					    	// resize may hand back the source bitmap itself, which must stay usable; a
					    	// recycled one is dropped so that no later redraw resizes it again
					    	if(imagen != null && imagen != imagenmapa){
					    		imagen.recycle();
					    		ultimagen.setBitmap(null);
					    	}
						}
					    catch(OutOfMemoryError e){
					    	Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
					    	e.getStackTrace();
					    }
					    
					if(imagenmapa != null){
					    setTitle(getString(R.string.s_titleCurrentConditions));
						// Example: a 300x200 map in a 300x500 view gives dx = 0 and dy = (500 -
						// 200) / 2 = 150; the sizes are ints, so an odd difference is truncated
						// toward zero before it becomes a float.
						if(centrado){
							float dx=0;
							float dy=0;
							if (posicion.equals("portrait")) {
								dx= (mapa.getWidth()-imagenmapa.getWidth())/2;
								dy = (mapa.getHeight()-imagenmapa.getHeight())/2;
							} else if(posicion.equals("landscape")){
								dx= (mapa.getWidth()-imagenmapa.getWidth())/2;
								dy = (mapa.getHeight()-imagenmapa.getHeight())/2;
							}
							matrix.postTranslate(dx, dy);
							mapa.setImageMatrix(matrix);
							centrado = false;
						}		    				
		    		mapa.setImageBitmap(imagenmapa);
				}
			}
			System.gc();
		}catch(IndexOutOfBoundsException e){
			Log.i(LOG_TAG,"error al cargar imagen en UI");
			e.printStackTrace();
		}catch(Exception e){
			Log.i(LOG_TAG,"error al cargar imagen en UI");
			e.printStackTrace();
		}	
		}
	};
	
	/**
	 * Only code 1, sent by a failed download, shows a long toast; other codes fall through to the
	 * default handling.
	 */
	private final Handler handler_error_captura = new Handler(){

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponible), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
				super.handleMessage(msg);
		}
	};
	
	/**
	 * 24-hour hours and minutes in the default time zone, e.g. 14:05.
	 */
	private String getHoraImagen(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }
	
	public boolean isOnline() {
		ConnectivityManager cm =
		(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so that is checked before
		// asking whether it is connected or connecting.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
		return true;
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.currentconditions);
		
		// np is the int stored under "np" in the private "perfil" preferences, 0 if absent, and
		// serves only as a label in the tracked click event.
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));
		
		centrado = true;
		ultimagen = new Imagen(URL);
		density = getResources().getDisplayMetrics().density;
		setTitle(getString(R.string.s_titleCurrentConditions));
		mapa = (ImageView)findViewById(R.id.mapa);
		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "MeteoCatVisibleRefresh", np+" MCVisible", 1);
		    	// Offline clicks show an alert instead of starting a download.
		    	if(isOnline()){
		    		try{
						// An AsyncTask instance can execute only once, so each click builds a
						// fresh Refresh.
						if(refreshThread!=null ){
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}	
						else{
							refreshThread = new Refresh();
							refreshThread.execute();
						}
		    		}
		    		catch(Exception e){
		    			Log.i(LOG_TAG, "Fallo al cargar imagenes");
		    			e.printStackTrace();
		    		}
		    	}
		    	else{
		        	AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion),
							  getString(R.string.s_alerta_conexion));
		    	}
			}
		});
		
		// Handle touch events here...
		mapa.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// make the image scalable as a matrix
				
				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A spacing of 12 pixels or less is ignored, so a tiny divisor cannot make the
					// zoom ratio jump.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture; the finger still down does nothing until a
				// fresh ACTION_DOWN.
				case MotionEvent.ACTION_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// Each move restarts from savedMatrix and applies the total offset since
						// the down event, so offsets do not pile up across moves.
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()- start.y); 
					}
					else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Example: fingers 100 px apart at the start and 150 px now give scale
							// 1.5 about the midpoint captured then.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				view.setImageMatrix(matrix);
				
				// Returning true consumes ACTION_DOWN, which is what keeps the later move and up
				// events coming to this listener.
				return true; 
			}
			
			// Reads pointers 0 and 1, so it is only called when a second finger is down: on
			// ACTION_POINTER_DOWN and on moves in ZOOM mode.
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
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Simulating the click starts a download every time the activity comes to the foreground,
		// including the first time.
		ibtnRefresh.performClick();
	}
	
	@Override
	protected void onPause() {
		// Hands any queued analytics events to the tracker before the activity leaves the
		// foreground.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		Log.i(LOG_TAG,"onDestroy");
		// A download still running is cancelled and its dialog closed with the window; clearing the
		// static image lets the bitmap be collected.
		if(refreshThread != null){
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		ultimagen = null;		
		super.onDestroy();
	}
}

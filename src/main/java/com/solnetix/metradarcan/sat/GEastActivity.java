package com.solnetix.metradarcan.sat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.solnetix.metradarcan.FavoritosSQLiteHelper;
import com.solnetix.metradarcan.R;

/**
 * Activity for one satellite view; its favourite entry is keyed by the page name, so the star
 * state follows whichever title the launching intent supplied. The key is this screen's own, and
 * the row stores its own intent's title and address.
 */
public class GEastActivity extends SatAdapter {
	
	// Valori univoci per il Db dei favoriti
	private String pagina;	
	private String activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The page address and the image prefix are set before super.onCreate, which starts the
	    // download that reads them.
    	URI_ABSOLUTE = getIntent().getExtras().getString("uri_absolute");
    	// Unlike the other two values this is fixed here, so every saved favourite from this
    	// screen stores the same image prefix.
    	URI_IMAGES = "theImagesComplete[";    	
	    super.onCreate(savedInstanceState);
	    
	    // Estraggo i dati dal Bundle
    	TITLE_ACTIVITY = getIntent().getExtras().getString("title_activity");
    	setTitle(TITLE_ACTIVITY);
	    
	    // Elementi univoci per GoEast
	    pagina = "Satellite " + TITLE_ACTIVITY;
	    activity = "com.solnetix.metradarcan.sat.GEastActivity";	    
        
	    // Favoriti icona
	    if (checkFavoritos()) {
	    	btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
        } else {
        	btnFavorito.setImageResource(R.drawable.ic_menu_star);
        }
	    
	    btnFavorito.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				// The database is re-read on each tap instead of trusting the icon, so the toggle
				// matches the stored state.
				if (checkFavoritos()) {
					delFavorito();
		        	btnFavorito.setImageResource(R.drawable.ic_menu_star);
		        } else {
		        	addFavoritos();
		        	btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		        }
				
			}
		});
	}

	// -------------------------------------------------------------- //
	/* FAVORITI */
	/**
	 * Inserisce una activity nei favoriti
	 */
    private void addFavoritos() {
    	
    	// Name and version 2 must match the other helpers opening this database, or they would see
    	// a different file or trigger an upgrade.
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
        SQLiteDatabase db = favdbhelper.getWritableDatabase();        
        // Se la base de datos se abre correctamente, ingreso los datos
        if (db != null){            
            // No uniqueness check here; callers only insert after checkFavoritos() returned false.
            db.execSQL("INSERT INTO Favoritos (pagina, activity, title_activity, uri_absolute, uri_images) VALUES (?, ?, ?, ?, ?)",
                    new Object[] { pagina, activity, getIntent().getExtras().getString("title_activity"),
                    		getIntent().getExtras().getString("uri_absolute"), URI_IMAGES });
            db.close();
        }

    }
    
    /**
     * Ricerca la pagina nei favoriti
     */
    private boolean checkFavoritos() {
    	
    	boolean contiene = false;
    	
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
        SQLiteDatabase db = favdbhelper.getReadableDatabase();
                
    	String[] args = new String[] { pagina };
    	
    	// Only whether a row exists matters; the selected columns are never read.
    	Cursor c = db.rawQuery("SELECT pagina, activity, title_activity, uri_absolute, uri_images FROM Favoritos WHERE pagina=?", args);
    	
    	if (c.moveToFirst()) {
    		contiene = true;
    	}
    	
    	// Cursor is closed before the database so the connection is released cleanly.
    	c.close();
        db.close();
        
    	return contiene;
    }
    
    /**
     * Elimina un favorito specifico
     */
    private void delFavorito() {
    	
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 2);
    	SQLiteDatabase db = favdbhelper.getWritableDatabase();
    	
    	if (db != null) {
    		
    		String[] args = new String[]{pagina};
    		// Removes every row with this page name, so duplicates are cleared together.
    		db.delete("Favoritos", "pagina=?", args);
    		
    		db.close();
    	}
    }
}

package com.solnetix.metradarcan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos de favoritos: una fila por pantalla guardada, con los extras que la reabren
 * (radar, satelite o municipio).
 */
public class FavoritosSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * No key or unique column, so the table itself accepts a second row for the same screen.
	 * Columns a screen does not use stay null.
	 */
	private static final String SQL_CREATE = "CREATE TABLE Favoritos (pagina TEXT, activity TEXT, "
			+ "doppler TEXT, typeradar TEXT, lugar TEXT, title_activity TEXT, uri_absolute TEXT, "
			+ "uri_images TEXT, extras_region TEXT)";

	public FavoritosSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	/**
	 * Any version change drops every saved favourite. The tests open this database with version 2.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Favoritos");
		onCreate(db);
	}
}

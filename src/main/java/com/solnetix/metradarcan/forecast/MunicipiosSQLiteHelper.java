package com.solnetix.metradarcan.forecast;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Municipios descargados por provincia, con la url de su pagina. Las consultas leen las filas en el
 * orden en que se insertaron, asi que "Choose a city" queda la primera de cada provincia: ningun
 * indice sobre municipio cambia ese orden.
 */
public class MunicipiosSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * _id as INTEGER PRIMARY KEY is the rowid, so ids grow in insertion order. CursorAdapter needs
	 * a column named _id.
	 */
	private static final String SQL_CREATE = "CREATE TABLE Municipios (_id INTEGER PRIMARY KEY, "
			+ "municipio TEXT, provincia TEXT, url TEXT)";

	public MunicipiosSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards every stored city.
		db.execSQL("DROP TABLE IF EXISTS Municipios");
		onCreate(db);
	}
}

package com.solnetix.metradarcan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.solnetix.metradarcan.sat.SatAdapter;
import com.solnetix.metradarcan.stubs.WeatherServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds: downloads run on AsyncTask threads. */
	public static void waitFor(BooleanSupplier condition) {
		// The 30-second bound makes a download that never finishes fail the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not met in time");
			// Idling runs results posted back to the main thread. The sleep gives background
			// threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts each test as a new process of the app would, with the weather stand-in answering. The
	 * app keeps some image caches in static fields, which outlive the test that made them while
	 * each test gets new app directories.
	 */
	public static void newProcess() throws Exception {
		WeatherServer.start();
		for (Class<?> owner : new Class<?>[] { CANADActivity.class, SatAdapter.class }) {
			// The field name must match exactly, or getDeclaredField throws NoSuchFieldException.
			Field cache = owner.getDeclaredField("mImageCache");
			cache.setAccessible(true);
			// The null target works because the field is static.
			cache.set(null, null);
		}
	}

	/** How many Favoritos rows have this pagina. */
	public static int favourites(String pagina) {
		// Version 2, as the app uses. Another number would drop the table.
		SQLiteDatabase db = new FavoritosSQLiteHelper(RuntimeEnvironment.getApplication(), "DBFavoritos", null, 2)
				.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT pagina FROM Favoritos WHERE pagina=?", new String[] { pagina });
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}
}

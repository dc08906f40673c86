/*
 * Checks the forecast screens against pages from the test weather server: the current-conditions
 * map, the city forecast reached by choosing a province and a city, and how a parsed page fills
 * the conditions panel and the forecast rows. Every test starts a new process and the main
 * activity, clicks an item of the main screen's Forecast dialog, and builds the activity from the
 * intent that click would start. Downloads finish on the main looper, so each step waits with
 * TestSupport.waitFor on what the screen shows, and choices go through the spinners as a user
 * would make them.
 */
package com.solnetix.metradarcan.forecast;

import static com.solnetix.metradarcan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnetix.metradarcan.CANADActivity;
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

	/**
	 * Positions in the province spinner, not ids, so they must match its item order.
	 */
	private static final int ALBERTA = 1, BRITISH_COLUMBIA = 2, ONTARIO = 9, QUEBEC = 11, YUKON = 13;

	/**
	 * Kept for opening the Forecast dialog and, later, the favourites list.
	 */
	private CANADActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		main = Robolectric.buildActivity(CANADActivity.class).setup().get();
	}

	/**
	 * Returns the intent the click starts, without running that activity.
	 */
	private Intent forecastItem(int item) {
		main.findViewById(R.id.btnForecast).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(main).getNextStartedActivity();
	}

	private PredMunicipiosActivity cityForecast() {
		return Robolectric.buildActivity(PredMunicipiosActivity.class, forecastItem(1)).setup().get();
	}

	private static Spinner cities(PredMunicipiosActivity activity) {
		return (Spinner) activity.findViewById(R.id.spinner_municipios);
	}

	/** Chooses a province and waits for its city list: "Choose a city", then the given cities. */
	private static void chooseProvince(PredMunicipiosActivity activity, int position, String... names) {
		((Spinner) activity.findViewById(R.id.spinner_provincias)).setSelection(position);
		// Waits until the spinner holds exactly the expected rows, so an older province or a
		// half-filled list is not taken; column 1 of each row is read as the city name, and
		// "Choose a city" must come first.
		waitFor(() -> {
			Spinner spinner = cities(activity);
			if (spinner.getCount() != names.length + 1) return false;
			for (int i = 0; i <= names.length; i++) {
				String name = ((Cursor) spinner.getItemAtPosition(i)).getString(1);
				if (!name.equals(i == 0 ? "Choose a city" : names[i - 1])) return false;
			}
			return true;
		});
	}

	private static void chooseCity(PredMunicipiosActivity activity, String city) {
		// If no row matches, nothing is selected and the wait below fails after 30 seconds; the
		// forecast list turning visible shows the city page was loaded.
		Spinner spinner = cities(activity);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (city.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) spinner.setSelection(i);
		}
		waitFor(() -> ((ListView) activity.findViewById(R.id.listforecast)).getVisibility() == View.VISIBLE);
	}

	private static String text(PredMunicipiosActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int resourceOf(PredMunicipiosActivity activity, int imageView) {
		// Robolectric records the resource id a drawable was created from, which identifies the
		// image shown.
		return shadowOf(((ImageView) activity.findViewById(imageView)).getDrawable()).getCreatedFromResId();
	}

	private static Forecast row(PredMunicipiosActivity activity, int position) {
		// Renders the row through the adapter, so the assertions read the text the row shows
		// rather than the adapter's data.
		ForecastAdapter adapter = (ForecastAdapter) ((ListView) activity.findViewById(R.id.listforecast)).getAdapter();
		View view = adapter.getView(position, null, null);
		Forecast shown = new Forecast();
		shown.setTitulo_pred(((TextView) view.findViewById(R.id.tvtitulotoday)).getText().toString());
		shown.setTexto_pred(((TextView) view.findViewById(R.id.tvtextotoday)).getText().toString());
		shown.setTitulo_pred_tonight(((TextView) view.findViewById(R.id.tvtitulotonight)).getText().toString());
		return shown;
	}

	private static String weekday(int daysFromToday) {
		// Expected row titles follow today's date in UTC, named in English.
		return LocalDate.now(ZoneOffset.UTC).plusDays(daysFromToday).getDayOfWeek()
				.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	/**
	 * Native graphics decode the downloaded map into a real bitmap whose height can be measured.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void currentConditionsMapIsShownAndRefreshed() throws Exception {
		CurrentConditionsActivity activity = Robolectric.buildActivity(CurrentConditionsActivity.class,
				forecastItem(0)).setup().get();
		ImageView mapa = (ImageView) activity.findViewById(R.id.mapa);
		waitFor(() -> mapa.getDrawable() != null);
		assertEquals(activity.getString(R.string.s_titleCurrentConditions), activity.getTitle().toString());
		Drawable first = mapa.getDrawable();
		int scaled = ((BitmapDrawable) first).getBitmap().getHeight();
		// The map is scaled to the view: when the view is taller than wide its height is 600/800
		// of the width, otherwise the view's height, within one pixel. Example: a view 480 wide
		// and 800 high gives 360.
		assertEquals(mapa.getWidth() < mapa.getHeight() ? 600 * mapa.getWidth() / 800 : mapa.getHeight(), scaled, 1);

		activity.findViewById(R.id.btnRefresh).performClick();
		// A refresh downloads again and sets a new drawable, so identity, not content, shows it
		// happened.
		waitFor(() -> mapa.getDrawable() != first);
		assertNotSame(first, mapa.getDrawable());

		// a refresh whose download fails asks the handler to redraw what it keeps: the map stays usable
		Field redraw = CurrentConditionsActivity.class.getDeclaredField("handler_actualiza_mapa");
		redraw.setAccessible(true);
		((Handler) redraw.get(activity)).sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((BitmapDrawable) mapa.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void leavingTheCurrentConditionsMapDuringItsDownloadClosesTheProgressDialog() {
		ActivityController<CurrentConditionsActivity> controller = Robolectric.buildActivity(
				CurrentConditionsActivity.class, forecastItem(0)).setup();
		// The progress dialog shown while the map downloads.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Destroying the activity mid-download must dismiss it, or the dialog would outlive its
		// window.
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	/**
	 * A city page without current conditions, whose second period lacks its icon, high and rain
	 * chance, and whose eight texts start with a weekday.
	 */
	@Test
	public void aCityPageWithMissingPartsStillShowsItsForecast() throws Exception {
		// Each period gets its weekday, day of month 16 + i and a low; only i == 1 lacks the other
		// parts.
		String[] days = { "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday" };
		StringBuilder html = new StringBuilder("<html><body><div id=\"cityf\">");
		for (int i = 0; i < days.length; i++) {
			html.append("<div class=\"fperiod\"><h4><abbr title=\"").append(days[i]).append("\">")
					.append(days[i], 0, 3).append("</abbr></h4><p><span class=\"fdate\">").append(16 + i)
					.append(" Dec</span></p>").append(i == 1 ? "" : "<p><img title=\"Sunny\" src=\"/weathericons/00.gif\"/></p>"
							+ "<p><span class=\"high\">High: 3</span></p><p class=\"pop\">30% chance of flurries</p>")
					.append("<p><span class=\"low\">Low: -4</span></p></div>");
		}
		// Eight texts: Wednesday and Wednesday night, then one per remaining day, so row 0 gets
		// both a day and a night title.
		html.append("<dl><dt>Wednesday</dt><dd>Sunny.</dd><dt>Wednesday night</dt><dd>Clear.</dd>");
		for (int i = 1; i < days.length; i++) {
			html.append("<dt>").append(days[i]).append("</dt><dd>Cloudy.</dd>");
		}
		byte[] page = html.append("</dl></div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, read back through getAddress to build the city
		// url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		PredMunicipiosActivity activity;
		try {
			// Stores Yukon's rows before the screen opens, with "Choose a city" first because rows
			// are read in insertion order.
			SQLiteDatabase db = new MunicipiosSQLiteHelper(RuntimeEnvironment.getApplication(), "DBMunicipios", null, 1)
					.getWritableDatabase();
			for (String[] row : new String[][] { { "Choose a city", "" },
					{ "Testville", "http://localhost:" + server.getAddress().getPort() + "/city" } }) {
				ContentValues values = new ContentValues();
				values.put("municipio", row[0]);
				values.put("provincia", "Yukon");
				values.put("url", row[1]);
				db.insert("Municipios", null, values);
			}
			db.close();
			activity = cityForecast();
			chooseProvince(activity, YUKON, "Testville");
			chooseCity(activity, "Testville");
		} finally {
			// Stopped only after chooseCity has waited for the parsed page, so the download has
			// already happened.
			server.stop(0);
		}
		// The weekday texts become the row titles: row 0 takes Wednesday and Wednesday night, row
		// 1 Thursday, row 6 Tuesday.
		assertEquals("Wednesday", row(activity, 0).getTitulo_pred());
		assertEquals("Wednesday night", row(activity, 0).getTitulo_pred_tonight());
		assertEquals("Thursday", row(activity, 1).getTitulo_pred());
		assertEquals("Tuesday", row(activity, 6).getTitulo_pred());

		ForecastAdapter adapter = (ForecastAdapter) ((ListView) activity.findViewById(R.id.listforecast)).getAdapter();
		// Row 1 is rendered into row 0's view, so the icon, high and rain chance set for row 0
		// must be cleared or hidden for the period that lacks them.
		View recycled = adapter.getView(1, adapter.getView(0, null, null), null);
		assertNull(((ImageView) recycled.findViewById(R.id.ivicon)).getDrawable());
		assertEquals(View.GONE, recycled.findViewById(R.id.tvmax).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.tvproblluvia).getVisibility());
	}

	@Test
	public void provinceCitiesReportAndFavouriteReopen() {
		PredMunicipiosActivity activity = cityForecast();
		// Ontario lists two cities after "Choose a city", one with accented characters.
		chooseProvince(activity, ONTARIO, "Toronto", "Ottawa (Kanata - Orl\u00e9ans)");
		ImageView map = (ImageView) activity.findViewById(R.id.ivimagen);
		// A freshly downloaded province shows its map.
		waitFor(() -> map.getVisibility() == View.VISIBLE && map.getDrawable() != null);

		chooseCity(activity, "Toronto");
		assertEquals(activity.getString(R.string.s_titleCurrentConditions), text(activity, R.id.tvcurconditions));
		// The page's icon is shown as the local drawable tres.
		assertEquals(R.drawable.tres, resourceOf(activity, R.id.ivicon));
		assertEquals("Mostly Cloudy", text(activity, R.id.tvcondition));
		assertEquals("101.2 kPa", text(activity, R.id.tvpressure));
		assertEquals("Tendency: falling", text(activity, R.id.tvtendency));
		assertEquals("Visibility: 24 km", text(activity, R.id.tvvisib));
		assertEquals("-3.2\u00b0C", text(activity, R.id.tvtemp));
		assertEquals("Dewpoint: -6.0\u00b0C", text(activity, R.id.tvdewpoint));
		assertEquals("Humidity: 79%", text(activity, R.id.tvhumedad));
		assertEquals("Wind: NW 20 km/h", text(activity, R.id.tvviento));
		assertEquals("Sunrise: 7:40 EST", text(activity, R.id.tvsunrise));
		assertEquals("Sunset: 16:42 EST", text(activity, R.id.tvsunset));
		// Seven forecast rows, one per day.
		assertEquals(7, ((ListView) activity.findViewById(R.id.listforecast)).getAdapter().getCount());

		// the same province again comes from Municipios, without a download: no map
		chooseProvince(activity, ALBERTA);
		// Alberta is chosen with no names, so only "Choose a city" must appear before Ontario is
		// chosen again.
		chooseProvince(activity, ONTARIO, "Toronto", "Ottawa (Kanata - Orl\u00e9ans)");
		assertEquals(View.GONE, map.getVisibility());

		chooseCity(activity, "Toronto");
		activity.findViewById(R.id.btnFavorito).performClick();
		// Starring the city saves a favourite and switches the button to its on icon.
		assertEquals(R.drawable.ic_menu_star_on, resourceOf(activity, R.id.btnFavorito));
		main.findViewById(R.id.btnFavoritos).performClick();
		AlertDialog favourites = ShadowAlertDialog.getLatestAlertDialog();
		// The favourite appears in the main screen's list under the city's name and reopens with
		// its province as the region extra.
		assertEquals("Toronto", shadowOf(favourites).getItems()[0].toString());
		shadowOf(favourites).clickOnItem(0);
		Intent reopen = shadowOf(main).getNextStartedActivity();
		assertEquals("Ontario", reopen.getStringExtra("region"));

		PredMunicipiosActivity reopened = Robolectric.buildActivity(PredMunicipiosActivity.class, reopen).setup().get();
		// The reopened screen selects the province and city by itself, so the wait is on the
		// city's condition text.
		waitFor(() -> "Mostly Cloudy".equals(text(reopened, R.id.tvcondition)));
		assertEquals(ONTARIO, ((Spinner) reopened.findViewById(R.id.spinner_provincias)).getSelectedItemPosition());
		assertEquals("Toronto", ((Cursor) cities(reopened).getSelectedItem()).getString(1));
	}

	@Test
	public void emptyTemperatureKeepsTheRestAndSevenEntriesFillTheRowsInOrder() {
		PredMunicipiosActivity activity = cityForecast();
		chooseProvince(activity, ONTARIO, "Toronto", "Ottawa (Kanata - Orl\u00e9ans)");
		chooseCity(activity, "Ottawa (Kanata - Orl\u00e9ans)");
		// Ottawa's page has an empty temperature, yet the other conditions still show.
		assertEquals("Light Snow", text(activity, R.id.tvcondition));
		assertEquals("Dewpoint: -9.1\u00b0C", text(activity, R.id.tvdewpoint));
		assertEquals("Humidity: 85%", text(activity, R.id.tvhumedad));
		assertEquals("Wind: N 15 km/h", text(activity, R.id.tvviento));

		// Seven entries: the first, Tonight, takes row 0, then one following day per row.
		assertEquals("Tonight", row(activity, 0).getTitulo_pred());
		assertEquals(weekday(1), row(activity, 1).getTitulo_pred());
		assertEquals(weekday(6), row(activity, 6).getTitulo_pred());
		// Row 6 holds the seventh entry's text.
		assertTrue(row(activity, 6).getTexto_pred().startsWith("Period 7 for Ottawa"));
	}

	@Test
	public void eightEntriesPutTodayAndTonightOnTheFirstRow() {
		PredMunicipiosActivity activity = cityForecast();
		chooseProvince(activity, BRITISH_COLUMBIA, "Vancouver");
		chooseCity(activity, "Vancouver");
		// Eight entries put Today and Tonight together on row 0, then one day per row.
		assertEquals("Today", row(activity, 0).getTitulo_pred());
		assertEquals("Tonight", row(activity, 0).getTitulo_pred_tonight());
		assertEquals(weekday(1), row(activity, 1).getTitulo_pred());
		assertTrue(row(activity, 1).getTexto_pred().startsWith("Period 2 for Vancouver"));
		assertEquals(weekday(6), row(activity, 6).getTitulo_pred());
	}

	@Test
	public void temperatureIsBlueAndColdBelowFifteenAndRedAndHotFromFifteen() {
		PredMunicipiosActivity activity = cityForecast();
		chooseProvince(activity, BRITISH_COLUMBIA, "Vancouver");
		chooseCity(activity, "Vancouver");
		// 15.0 is shown red with the hot icon; 14.9 just below it is shown blue with the cold
		// icon.
		assertEquals("15.0\u00b0C", text(activity, R.id.tvtemp));
		assertEquals(activity.getResources().getColor(R.color.Rojo),
				((TextView) activity.findViewById(R.id.tvtemp)).getCurrentTextColor());
		assertEquals(R.drawable.hot, resourceOf(activity, R.id.ivtemp));

		chooseProvince(activity, QUEBEC, "Montr\u00e9al");
		chooseCity(activity, "Montr\u00e9al");
		assertEquals("14.9\u00b0C", text(activity, R.id.tvtemp));
		assertEquals(activity.getResources().getColor(R.color.Azul),
				((TextView) activity.findViewById(R.id.tvtemp)).getCurrentTextColor());
		assertEquals(R.drawable.cold, resourceOf(activity, R.id.ivtemp));
	}
}

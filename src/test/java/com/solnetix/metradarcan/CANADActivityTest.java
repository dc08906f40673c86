/*
 * Drives the main screen under Robolectric and checks what each button opens: the radar and
 * satellite lists, the forecast choice, the favourites read from the Favoritos table, the wall,
 * the rating prompt, the clearing of the image cache and the back-press counter. Each test begins
 * as a new process through TestSupport.newProcess, then start() builds a fresh CANADActivity.
 * Within one test, later starts see what earlier ones wrote to the "perfil" preferences, the
 * Favoritos database and the images cache directory.
 */
package com.solnetix.metradarcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.solnetix.metradarcan.forecast.PredMunicipiosActivity;
import com.solnetix.metradarcan.radares.DopPacActivity;
import com.solnetix.metradarcan.radares.MRComposActivity;
import com.solnetix.metradarcan.radares.MRPACActivity;
import com.solnetix.metradarcan.sat.GEastActivity;
import com.solnetix.metradarcan.util.DiskLruCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CANADActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears the static image caches, so a cache built in an earlier test and pointing at that
		// test's directories is not reused.
		TestSupport.newProcess();
	}

	private CANADActivity start() {
		// setup() runs create, start, post-create, resume and visible, so the buttons and any
		// dialog shown at start-up exist when this returns.
		return Robolectric.buildActivity(CANADActivity.class).setup().get();
	}

	private SharedPreferences perfil() {
		// The preferences that hold the rating flag, the cache date olddate, the counter
		// contadorAppBrain and the value np read by the wall test.
		return app.getSharedPreferences("perfil", Context.MODE_PRIVATE);
	}

	static ExpandableListView expandableList(CANADActivity activity, int button) {
		// The click opens a dialog whose custom view is the list, so the latest dialog is the one
		// just opened.
		activity.findViewById(button).performClick();
		return (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	static void clickChild(ExpandableListView list, int group, int child) {
		// A child has no flat position until its group is expanded. Example: with group 0 (one
		// child) and group 1 expanded, group 1 child 1 is flat position 4: group 0, its child,
		// group 1, child 0, child 1.
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, child);
	}

	@Test
	public void radarsOpenSixRegionsWhoseChildrenStartMosaicsAndRadars() {
		CANADActivity activity = start();
		ExpandableListView list = expandableList(activity, R.id.btnRadars);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Expected child count of each group, in group order.
		int[] children = { 1, 12, 10, 11, 11, 7 };
		assertEquals(children.length, adapter.getGroupCount());
		for (int g = 0; g < children.length; g++) {
			assertEquals(children[g], adapter.getChildrenCount(g));
		}

		clickChild(list, 0, 0);
		assertEquals(MRComposActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// In group 1, child 0 opens the regional mosaic and child 1 a single radar, named by the
		// doppler, typeradar and lugar extras that a favourite row also stores.
		clickChild(list, 1, 0);
		assertEquals(MRPACActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickChild(list, 1, 1);
		Intent radar = shadowOf(activity).getNextStartedActivity();
		assertEquals(DopPacActivity.class.getName(), radar.getComponent().getClassName());
		assertEquals("XSI", radar.getStringExtra("doppler"));
		assertEquals("PRECIP", radar.getStringExtra("typeradar"));
		assertEquals("Victoria", radar.getStringExtra("lugar"));
	}

	@Test
	public void satellitesOpenThreeGroupsThatStartTheSatelliteScreen() {
		CANADActivity activity = start();
		ExpandableListView list = expandableList(activity, R.id.btnSats);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		assertEquals(10, adapter.getChildrenCount(0));
		assertEquals(6, adapter.getChildrenCount(1));
		assertEquals(6, adapter.getChildrenCount(2));

		// Only the image-name part of uri_absolute is checked, not the whole address.
		clickChild(list, 2, 1);
		Intent sat = shadowOf(activity).getNextStartedActivity();
		assertEquals(GEastActivity.class.getName(), sat.getComponent().getClassName());
		assertEquals(app.getString(R.string.s_titulo_satUsaEast_VIS), sat.getStringExtra("title_activity"));
		assertTrue(sat.getStringExtra("uri_absolute").contains("imagename=goes_eusa_visible_m_"));
	}

	@Test
	public void forecastOffersTheMapAndTheCityForecast() {
		CANADActivity activity = start();
		activity.findViewById(R.id.btnForecast).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is the current-conditions map and item 1 the city forecast.
		assertEquals(2, shadowOf(dialog).getItems().length);

		shadowOf(dialog).clickOnItem(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PredMunicipiosActivity.class.getName(), intent.getComponent().getClassName());
		// Opened from the menu, region and pagina are empty strings, not null; a reopened
		// favourite fills region instead.
		assertEquals("", intent.getStringExtra("region"));
		assertEquals("", intent.getStringExtra("pagina"));
	}

	@Test
	public void favouritesListTheStoredRowsAndReopenTheirScreen() {
		CANADActivity activity = start();
		activity.findViewById(R.id.btnFavoritos).performClick();
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// Same name and version as TestSupport.favourites; another version would run onUpgrade,
		// which drops and recreates Favoritos.
		SQLiteDatabase db = new FavoritosSQLiteHelper(app, "DBFavoritos", null, 2).getWritableDatabase();
		// Only five columns are filled; the rest stay NULL, which is why the reopened intent has
		// no title_activity.
		db.execSQL("INSERT INTO Favoritos (pagina, activity, doppler, typeradar, lugar) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "Radar Victoria", DopPacActivity.class.getName(), "XSI", "PRECIP", "Victoria" });
		db.close();

		// Clicking again shows the row inserted after start-up, so the list is read on each click.
		activity.findViewById(R.id.btnFavoritos).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Radar Victoria", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DopPacActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("XSI", intent.getStringExtra("doppler"));
		assertEquals("Victoria", intent.getStringExtra("lugar"));
		assertNull(intent.getStringExtra("title_activity"));
	}

	@Test
	public void muroTracksTheEventAndOpensTheWallThatCloses() {
		CANADActivity activity = start();
		activity.findViewById(R.id.btnmuro).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MuroActivity.class.getName(), intent.getComponent().getClassName());
		// MuroActivity finishes during its own setup, so the wall opens and closes at once.
		assertTrue(Robolectric.buildActivity(MuroActivity.class, intent).setup().get().isFinishing());

		// Dispatching sends the queued event, whose log line must carry the np stored in perfil;
		// -1 would mean np is missing.
		EasyTracker.getTracker().dispatch();
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(log -> log.msg.contains("Muro / Muro / " + perfil().getInt("np", -1))));
	}

	@Test
	public void raterAsksUntilRatedOrRefused() {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.s_rate, "Meteo Radares CANADA"), shadowOf(dialog).getMessage().toString());

		// not now: asked again on the next start
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the posted click handling before the shown dialogs are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		int shown = ShadowDialog.getShownDialogs().size();
		CANADActivity second = start();
		// A second start shows exactly one more dialog, the prompt, since Not now stores nothing.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		// rate it: the market page opens, and it is not asked again
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The market intent comes from the second activity, whose dialog was clicked.
		Intent market = shadowOf(second).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.solnetix.metradarcan", market.getDataString());
		shown = ShadowDialog.getShownDialogs().size();
		start();
		// One more start shows no dialog, because the positive button stored dontshowagain.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		// never: not asked again either
		perfil().edit().clear().commit();
		start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void imageCacheIsClearedOnlyWhenOlddateIsOverTwelveHoursOld() throws Exception {
		// olddate holds day, month, year, hour and minute with no seconds, enough to compare
		// against twelve hours.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		File dir = DiskLruCache.getDiskCacheDir(app, "images");
		dir.mkdirs();
		// The name carries the same prefix DiskLruCache gives its entries.
		File frame = new File(dir, "cache_frame");

		// Eleven hours old is under twelve: the start leaves the file and keeps olddate unchanged.
		String elevenHours = sdf.format(new Date(System.currentTimeMillis() - 11 * 3600 * 1000L));
		perfil().edit().putString("olddate", elevenHours).commit();
		assertTrue(frame.createNewFile());
		start();
		assertTrue(frame.exists());
		assertEquals(elevenHours, perfil().getString("olddate", null));

		// Thirteen hours old is over twelve: the start deletes the cache files and stores a new
		// olddate.
		String thirteenHours = sdf.format(new Date(System.currentTimeMillis() - 13 * 3600 * 1000L));
		perfil().edit().putString("olddate", thirteenHours).commit();
		start();
		assertFalse(frame.exists());
		assertFalse(thirteenHours.equals(perfil().getString("olddate", null)));
	}

	@Test
	public void backPressClosesAfterAnInterstitialAndCountsTheCycle() {
		// Each pair is the counter before and after one back press: it goes up by one, except 11,
		// which becomes 1.
		int[][] cases = { { 3, 4 }, { 7, 8 }, { 11, 1 } };
		for (int[] c : cases) {
			perfil().edit().putInt("contadorAppBrain", c[0]).commit();
			// Clearing the log keeps a case from matching a line left by the previous one.
			ShadowLog.clear();
			CANADActivity activity = start();
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
			assertEquals(c[1], perfil().getInt("contadorAppBrain", -1));
			// A counter whose remainder by 11 is under 5 expects showInterstitial, any other
			// maybeShowInterstitial: 3 and 11 (remainder 0) give the first, 7 the second.
			String shown = c[0] % 11 < 5 ? "showInterstitial" : "maybeShowInterstitial";
			assertTrue(ShadowLog.getLogsForTag("AppBrain").stream().anyMatch(log -> log.msg.startsWith(shown)));
		}
	}
}

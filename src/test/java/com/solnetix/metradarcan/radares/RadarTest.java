/*
 * Robolectric tests of the radar screens: the national composite, five regional mosaics, five
 * regional station screens and DopplersActivity. Most tests open a screen and wait until its title
 * ends with " - " and the place. They then compare the title's leading HH:mm with 10-minute frame
 * slots worked out from the UTC clock, and check that R.id.mapa holds an image. The region tests
 * chain several steps: a tap on the mosaic, a choice in its dialog, a check of the started
 * intent's extras, opening the station, and a favourites round trip through a fresh main screen.
 * Other tests cover the composite's play and cache clearing, progress dialogs closed on destroy,
 * frame dates read through reflection, and a station index page that lists no frames.
 */
package com.solnetix.metradarcan.radares;

import static com.solnetix.metradarcan.TestSupport.favourites;
import static com.solnetix.metradarcan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.solnetix.metradarcan.CANADActivity;
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.TestSupport;
import com.solnetix.metradarcan.util.DiskLruCache;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	/** Local times of the newest frame listed (the current one is dropped), before and after a run. */
	private static Set<String> newestFrame(int minutesBack) {
		// Two readings of the clock go into one set. If a 10-minute boundary falls between them,
		// both slots count as right; when they agree, the set keeps one entry.
		Set<String> times = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
			// Rounds down to the current 10-minute slot: at 14:37 UTC this gives 14:00 plus 37 /
			// 10 * 10 = 30 minutes, so 14:30.
			ZonedDateTime current = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 10 * 10);
			// With minutesBack 10, the 14:30 slot becomes 14:20. SimpleDateFormat prints it in the
			// JVM's default time zone, so the title's time is expected in that zone.
			times.add(new SimpleDateFormat("HH:mm").format(Date.from(current.minusMinutes(minutesBack).toInstant())));
		}
		return times;
	}

	/**
	 * Opens a screen with Robolectric's full setup and returns it once its title reads "HH:mm -
	 * title". HH:mm must be the newest listed frame, and R.id.mapa must hold an image. The toast
	 * count is taken before the build, so any toast shown while opening fails the test.
	 */
	private static <T extends Activity> T showsNewestFrame(Class<T> type, Intent intent, String title) {
		// Slots are read before the build and again once the title appears, so a load that spans a
		// 10-minute boundary still matches one of them.
		Set<String> expected = newestFrame(10);
		int toasts = ShadowToast.shownToastCount();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> activity.getTitle().toString().endsWith(" - " + title));
		expected.addAll(newestFrame(10));
		// The first five characters are the frame time, e.g. "14:20" from "14:20 - King City".
		String time = activity.getTitle().toString().substring(0, 5);
		assertTrue(time + " not in " + expected, expected.contains(time));
		assertNotNull(((ImageView) activity.findViewById(R.id.mapa)).getDrawable());
		assertEquals(type.getSimpleName() + " toasts on a good open", toasts, ShadowToast.shownToastCount());
		return activity;
	}

	/**
	 * Taps the mosaic map with a down and an up at (100, 100), 10 ms apart, and expects a list
	 * dialog in reply. Choosing the item-th entry must start the given radar class. Robolectric
	 * only records that start and does not launch the screen, so callers build it themselves from
	 * the returned intent.
	 */
	private static Intent tapOpensRadar(Activity mosaic, int item, Class<?> radar) {
		ImageView mapa = (ImageView) mosaic.findViewById(R.id.mapa);
		mapa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mapa.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent intent = shadowOf(mosaic).getNextStartedActivity();
		assertEquals(radar.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The star adds the radar to Favoritos, the main screen's list reopens it, the star removes it. */
	private static void starAndReopen(Activity radar, Class<? extends Activity> type, String doppler, String lugar) {
		// The star is counted under "Radar " plus the place, the same label the favourites list
		// must show.
		radar.findViewById(R.id.btnFavorito).performClick();
		assertEquals(1, favourites("Radar " + lugar));

		// A fresh main screen is built. Its favourites dialog must list this radar first, and
		// choosing it must start the same class with the same doppler code.
		CANADActivity main = Robolectric.buildActivity(CANADActivity.class).setup().get();
		main.findViewById(R.id.btnFavoritos).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Radar " + lugar, shadowOf(list).getItems()[0].toString());
		shadowOf(list).clickOnItem(0);
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), reopened.getComponent().getClassName());
		assertEquals(doppler, reopened.getStringExtra("doppler"));
		// The reopened screen must load like a first open: newest frame, image set and no toast.
		showsNewestFrame(type, reopened, lugar);

		// This second click goes to the first radar screen, not the reopened one, and must drop
		// the entry, leaving a count of zero.
		radar.findViewById(R.id.btnFavorito).performClick();
		assertEquals(0, favourites("Radar " + lugar));
	}

	/**
	 * Runs the whole path for one region. The mosaic opens without extras, and a tap chooses item
	 * from its dialog. The station intent's doppler and lugar extras are checked, then the station
	 * screen itself, then the favourites round trip.
	 */
	private static void region(Class<? extends Activity> mosaic, String mosaicTitle, int item,
			Class<? extends Activity> radar, String doppler, String lugar) {
		Activity activity = showsNewestFrame(mosaic, new Intent(), mosaicTitle);
		Intent intent = tapOpensRadar(activity, item, radar);
		assertEquals(doppler, intent.getStringExtra("doppler"));
		assertEquals(lugar, intent.getStringExtra("lugar"));
		starAndReopen(showsNewestFrame(radar, intent, lugar), radar, doppler, lugar);
	}

	@Test
	public void compositeShowsTheNewestFramePlaysAndClearsItsCache() {
		// The national composite opens without extras. Once it shows its newest frame, its
		// "images" cache directory must hold exactly six files.
		MRComposActivity activity = showsNewestFrame(MRComposActivity.class, new Intent(), "National composite");
		String[] cached = DiskLruCache.getDiskCacheDir(activity, "images").list();
		assertEquals(6, cached.length);

		// Play must step to the frame 60 minutes before the current slot and then back to the
		// newest, 10 minutes before it. Each wait reads the HH:mm at the start of the title.
		activity.findViewById(R.id.btnPlay).performClick();
		Set<String> oldest = newestFrame(60);
		waitFor(() -> oldest.contains(activity.getTitle().toString().substring(0, 5)));
		Set<String> newest = newestFrame(10);
		waitFor(() -> newest.contains(activity.getTitle().toString().substring(0, 5)));

		// Save opens a confirmation dialog, and its positive button must empty the cache. Idling
		// the main looper runs what that click queued on the main thread before the directory and
		// the deleted-cache toast are checked.
		activity.findViewById(R.id.btnSave).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DiskLruCache.getDiskCacheDir(activity, "images").list().length);
		assertEquals(activity.getString(R.string.s_alert_dialog_deletedCache), ShadowToast.getTextOfLatestToast());

		// Play after the cache is cleared downloads the frames again and shows them
		waitFor(() -> !MRComposActivity.isShowingAnimation);
		// Blanking the title keeps the earlier newest-frame title from passing the wait below.
		// Math.min stops substring from failing while the title is shorter than five characters.
		activity.setTitle("");
		activity.findViewById(R.id.btnPlay).performClick();
		waitFor(() -> newest.contains(activity.getTitle().toString().substring(0, Math.min(5, activity.getTitle().length())))
				&& DiskLruCache.getDiskCacheDir(activity, "images").list().length == 6);
	}

	@Test
	public void leavingARadarDuringItsRefreshClosesTheProgressDialog() {
		Intent radar = new Intent().putExtra("doppler", "WKR").putExtra("typeradar", "PRECIP").putExtra("lugar", "King City");
		Class<?>[] screens = { MRComposActivity.class, MRPACActivity.class, MRPRAIRIESActivity.class,
				MRONTARIOActivity.class, MRQUEBECActivity.class, MRATLANTICActivity.class, DopPacActivity.class,
				DopPraiActivity.class, DopOntActivity.class, DopQueActivity.class, DopAtlActivity.class,
				DopplersActivity.class };
		for (Class<?> screen : screens) {
			// DopplersActivity takes lugar as a string resource id, so the String under that key
			// is replaced by an int. The intent is reused, which is why DopplersActivity is last
			// in the array.
			if (screen == DopplersActivity.class) radar.putExtra("lugar", R.string.s_tituloKing_City);
			ActivityController<? extends Activity> controller = Robolectric
					.buildActivity(screen.asSubclass(Activity.class), radar).setup();
			// The latest dialog right after setup is taken as the screen's progress dialog.
			// Pausing, stopping and destroying the screen mid-refresh must leave it dismissed; the
			// screen's name labels a failure.
			Dialog progress = ShadowDialog.getLatestDialog();
			controller.pause().stop().destroy();
			assertFalse(screen.getSimpleName(), progress.isShowing());
		}
	}

	@Test
	public void pacificMosaicOpensItsRadars() {
		// The item is the station's position in the Pacific mosaic's tap dialog. The doppler code
		// and place name are what that choice must pass on.
		region(MRPACActivity.class, "Pacific", 1, DopPacActivity.class, "XSI", "Victoria");
	}

	@Test
	public void prairiesMosaicOpensItsRadars() {
		region(MRPRAIRIESActivity.class, "Prairies", 9, DopPraiActivity.class, "XWL", "Woodlands");
	}

	@Test
	public void ontarioMosaicOpensItsRadars() {
		region(MRONTARIOActivity.class, "Ontario", 8, DopOntActivity.class, "WKR", "King City");
	}

	@Test
	public void quebecMosaicOpensItsRadars() {
		region(MRQUEBECActivity.class, "Quebec", 6, DopQueActivity.class, "WVY", "Villeroy");
	}

	@Test
	public void atlanticMosaicOpensItsRadars() {
		region(MRATLANTICActivity.class, "Atlantic", 6, DopAtlActivity.class, "WTP", "Holyrood");
	}

	@Test
	public void dopplersShowsTheRadarNamedByItsIntent() {
		// Here lugar is a resource id, yet the title must still end with the resolved "King City".
		Intent intent = new Intent().putExtra("doppler", "WKR").putExtra("typeradar", "PRECIP")
				.putExtra("lugar", R.string.s_tituloKing_City);
		showsNewestFrame(DopplersActivity.class, intent, "King City");
	}

	@Test
	public void frameDateIsReadFromTheYearOnInEveryRadarScreen() throws Exception {
		Class<?>[] screens = { MRComposActivity.class, MRPACActivity.class, MRPRAIRIESActivity.class,
				MRONTARIOActivity.class, MRQUEBECActivity.class, MRATLANTICActivity.class, DopPacActivity.class,
				DopPraiActivity.class, DopOntActivity.class, DopQueActivity.class, DopAtlActivity.class,
				DopplersActivity.class };
		// A station frame address whose date fields follow XSI_PRECIP_RAIN_ as year, month, day,
		// hour and minute.
		String url = "http://www.weatheroffice.gc.ca/radar/image.php?base=/data/radar/detailed/temp_image/"
				+ "XSI/XSI_PRECIP_RAIN_2026_12_12_07_10.GIF";
		// Date equality compares instants, so every screen must read those fields as a UTC time to
		// pass.
		Date expected = Date.from(ZonedDateTime.of(2026, 12, 12, 7, 10, 0, 0, ZoneOffset.UTC).toInstant());
		for (Class<?> screen : screens) {
			// getDeclaredMethod finds only a method declared in that class itself, so each of the
			// twelve screens needs its own getDateImagen(String); setAccessible allows calling it.
			Method getDateImagen = screen.getDeclaredMethod("getDateImagen", String.class);
			getDateImagen.setAccessible(true);
			// get() without setup() leaves onCreate uncalled, so only the date reading runs and
			// nothing is loaded.
			Object activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).get();
			assertEquals(screen.getSimpleName(), expected, getDateImagen.invoke(activity, url));
		}
	}

	@Test
	public void anIndexPageThatAnswers404ShowsNoFrame() {
		// By its name, this test expects the index page for this station to answer 404. The screen
		// must then show the no-images toast, keep the bare place as its title with no time
		// prefix, and set no image.
		Intent intent = new Intent().putExtra("doppler", "NONE").putExtra("typeradar", "PRECIP")
				.putExtra("lugar", "Nowhere");
		DopPacActivity activity = Robolectric.buildActivity(DopPacActivity.class, intent).setup().get();
		String noImages = activity.getString(R.string.s_imag_sin_imagenes);
		waitFor(() -> noImages.equals(ShadowToast.getTextOfLatestToast()));
		// Idling the main looper runs the tasks still queued, so the title and image are final
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nowhere", activity.getTitle().toString());
		assertFalse(((ImageView) activity.findViewById(R.id.mapa)).getDrawable() != null);
	}
}

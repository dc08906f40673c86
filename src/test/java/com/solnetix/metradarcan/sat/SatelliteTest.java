/*
 * Robolectric tests of the satellite screens GEastActivity and GEastCanActivity. Frame times come
 * in half-hour slots worked out from the UTC clock and are compared with the title's leading
 * HH:mm. One test follows a full path: a satellite chosen from the main screen's expandable list,
 * the loop played, a favourite keyed by "Satellite " plus the title, and a reopen that must carry
 * the same uri_absolute. Other tests check that an earlier screen's star saves that screen and
 * that progress dialogs close on destroy. The last serves a three-frame page from a local
 * HttpServer.
 */
package com.solnetix.metradarcan.sat;

import static com.solnetix.metradarcan.TestSupport.favourites;
import static com.solnetix.metradarcan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.solnetix.metradarcan.CANADActivity;
import com.solnetix.metradarcan.R;
import com.solnetix.metradarcan.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	/** Local times of the frame listed halfHoursBack before the newest, before and after a run. */
	private static Set<String> frame(int halfHoursBack, Set<String> times) {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		// Rounds down to the current half hour: at 14:37 UTC, 14:00 plus 37 / 30 * 30 = 30 minutes
		// gives 14:30. A halfHoursBack of 5 then gives 12:00, printed in the JVM's default zone.
		ZonedDateTime last = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 30 * 30);
		times.add(new SimpleDateFormat("HH:mm").format(Date.from(last.minusMinutes(30L * halfHoursBack).toInstant())));
		// The caller's set is filled and returned, so repeated calls gather the slots of several
		// clock readings.
		return times;
	}

	/**
	 * Opens a satellite screen and returns it once its title ends with " - title". It first checks
	 * that the leading HH:mm is the newest half-hour slot and that R.id.mapa shows an image.
	 * Unlike the radar helper, it does not count toasts.
	 */
	private static <T extends Activity> T showsNewestFrame(Class<T> type, Intent intent, String title) {
		Set<String> expected = frame(0, new HashSet<String>());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> activity.getTitle().toString().endsWith(" - " + title));
		String time = activity.getTitle().toString().substring(0, 5);
		// Calling frame again adds the slot read after loading to the one read before it, so a
		// half-hour boundary crossed while loading still passes.
		assertEquals(frame(0, expected).contains(time), true);
		assertNotNull(((ImageView) activity.findViewById(R.id.mapa)).getDrawable());
		return activity;
	}

	@Test
	public void chosenSatelliteShowsItsNewestFramePlaysAndIsReopenedFromFavourites() {
		CANADActivity main = Robolectric.buildActivity(CANADActivity.class).setup().get();
		main.findViewById(R.id.btnSats).performClick();
		ExpandableListView list = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Group 1 is expanded first, since getFlatListPosition gives no row for a child of a
		// collapsed group.
		list.expandGroup(1);
		// Child 4 of group 1 is turned into its flat row and clicked with id 4. This choice must
		// start GEastActivity titled "Canada West VIS".
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 4)), 4);
		Intent intent = shadowOf(main).getNextStartedActivity();
		GEastActivity sat = showsNewestFrame(GEastActivity.class, intent, "Canada West VIS");

		sat.findViewById(R.id.btnPlay).performClick();
		// Two clock readings of the slot five half hours back: the frame the loop must reach
		// before it returns to the newest.
		Set<String> oldest = frame(5, frame(5, new HashSet<String>()));
		waitFor(() -> oldest.contains(sat.getTitle().toString().substring(0, 5)));
		Set<String> newest = frame(0, new HashSet<String>());
		waitFor(() -> newest.contains(sat.getTitle().toString().substring(0, 5)));

		// The star of the first screen adds the favourite. The reopened intent must carry the
		// original uri_absolute.
		sat.findViewById(R.id.btnFavorito).performClick();
		assertEquals(1, favourites("Satellite Canada West VIS"));
		main.findViewById(R.id.btnFavoritos).performClick();
		AlertDialog favs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Satellite Canada West VIS", shadowOf(favs).getItems()[0].toString());
		shadowOf(favs).clickOnItem(0);
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(GEastActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(intent.getStringExtra("uri_absolute"), reopened.getStringExtra("uri_absolute"));
		showsNewestFrame(GEastActivity.class, reopened, "Canada West VIS");

		// The star of the first screen, not the reopened one, removes the entry.
		sat.findViewById(R.id.btnFavorito).performClick();
		assertEquals(0, favourites("Satellite Canada West VIS"));
	}

	@Test
	public void theStarOfAnEarlierSatelliteScreenSavesThatScreen() {
		// Two screens of the same class are opened, West first. Pressing the first one's star must
		// save West, not the later East screen, and reopening from favourites must give back
		// West's title and address.
		Intent west = new Intent().putExtra("title_activity", "Canada West VIS").putExtra("uri_absolute",
				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?imagename=goes_wcan_visible_m_.jpg");
		GEastActivity first = Robolectric.buildActivity(GEastActivity.class, west).setup().get();
		Robolectric.buildActivity(GEastActivity.class, new Intent().putExtra("title_activity", "USA East IR")
				.putExtra("uri_absolute", "http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?imagename=goes_enam_1070_m_.jpg"))
				.setup();
		first.findViewById(R.id.btnFavorito).performClick();
		assertEquals(1, favourites("Satellite Canada West VIS"));
		assertEquals(0, favourites("Satellite USA East IR"));

		CANADActivity main = Robolectric.buildActivity(CANADActivity.class).setup().get();
		main.findViewById(R.id.btnFavoritos).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals("Canada West VIS", reopened.getStringExtra("title_activity"));
		assertEquals(west.getStringExtra("uri_absolute"), reopened.getStringExtra("uri_absolute"));
	}

	@Test
	public void canadaEastLoopShowsItsNewestFrame() {
		showsNewestFrame(GEastCanActivity.class, new Intent(), "Canada East IR");
	}

	@Test
	public void leavingASatelliteDuringItsRefreshClosesTheProgressDialog() {
		Intent sat = new Intent().putExtra("title_activity", "Canada West VIS").putExtra("uri_absolute",
				"http://www.weatheroffice.gc.ca/satellite/animateweb_e.html?imagename=goes_wcan_visible_m_.jpg");
		// The same intent serves both classes. The latest dialog after setup is taken as the
		// progress dialog, which destroying the screen must close.
		for (Class<? extends Activity> screen : List.of(GEastActivity.class, GEastCanActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, sat).setup();
			Dialog progress = ShadowDialog.getLatestDialog();
			controller.pause().stop().destroy();
			assertFalse(screen.getSimpleName(), progress.isShowing());
		}
	}

	@Test
	public void aPageWithFewerThanSixFramesShowsItsNewest() throws Exception {
		// Binding port 0 on loopback lets the system pick a free port, which is read back below
		// for the page address.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same script, which lists three frames: hours 00, 01 and 02 of one
		// day.
		page.createContext("/", exchange -> {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				body.append("theImagesComplete[").append(i)
						.append("] = \"/data/satellite/goes_wcan_1070_m_2026@12@12_0").append(i).append("h00m.jpg\";\n");
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			// A fixed length is sent with the headers, so the whole body is written before the
			// exchange is closed.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		page.start();
		try {
			Intent intent = new Intent().putExtra("title_activity", "Short loop").putExtra("uri_absolute",
					"http://localhost:" + page.getAddress().getPort() + "/satellite/animateweb_e.html?imagename=x");
			GEastActivity sat = Robolectric.buildActivity(GEastActivity.class, intent).setup().get();
			// The newest of the three is 02:00 UTC, shown in the JVM's default zone. The title
			// must be exactly that time, then " - ", then the title_activity extra.
			String newest = new SimpleDateFormat("HH:mm").format(
					Date.from(ZonedDateTime.of(2026, 12, 12, 2, 0, 0, 0, ZoneOffset.UTC).toInstant()));
			waitFor(() -> (newest + " - Short loop").equals(sat.getTitle().toString()));
			assertNotNull(((ImageView) sat.findViewById(R.id.mapa)).getDrawable());
		} finally {
			// stop(0) closes the server at once, also when an assertion above fails.
			page.stop(0);
		}
	}
}

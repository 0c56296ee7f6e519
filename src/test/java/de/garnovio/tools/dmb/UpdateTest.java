/*
 * Runs the update paths of UpdateStats end to end against StandInServers, restarted from
 * servers.json before every test. Each test then checks what ends up in the database, the
 * preferences and the main screen. mainScreen binds the activity to a service object the test
 * keeps, so fields such as _ThreadGoogle and _Timer can be read by reflection. update clicks a
 * button and runs the main looper until the button is enabled again, and that is how a test knows
 * an update has ended.
 */
package de.garnovio.tools.dmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

public class UpdateTest extends AppTestCase {

	private UpdateStats service;

	@Before
	public void servers() throws Exception {
		// Every test starts with the default server data. A test may restart the servers with its
		// own file.
		StandInServers.start("src/test/resources/servers.json");
	}

	/** The main screen, whose bindService gets the service as Android would give it. */
	private ActivityController<DeveloperMarketBuddy> mainScreen() {
		service = Robolectric.buildService(UpdateStats.class).create().get();
		// Registering this binder for UpdateStats' component makes the activity's bindService
		// connect to this very service object rather than to one Robolectric would create.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateStats.class), service.onBind(null));
		return Robolectric.buildActivity(DeveloperMarketBuddy.class).setup();
	}

	/** Clicks a button of the main screen, which greys it out until the update has finished. */
	private static void update(DeveloperMarketBuddy activity, int button) throws InterruptedException {
		Button btn = activity.findViewById(button);
		btn.performClick();
		// The click disables the button at once, so checking straight away proves an update began.
		// idleUntil stops after 30 seconds, and the assertion after it then fails.
		assertFalse(btn.isEnabled());
		idleUntil(btn::isEnabled);
		assertTrue(btn.isEnabled());
	}

	@Test
	public void updateAdmobStoresEverySiteWithItsStats() throws Exception {
		// The google rows need only names. The expected sites a14 and a15 come entirely from the
		// server data for these accounts.
		sql("INSERT INTO google (name) VALUES ('Puzzle')", "INSERT INTO google (name) VALUES ('Notes')");
		accounts("google-secret", "admob-secret");
		DeveloperMarketBuddy activity = mainScreen().get();

		update(activity, R.id.UpdateAdmob);

		// A button whose update has just ended shows 0 min.
		assertEquals("Update AdMob\n(0 min)", text(activity.getWindow().getDecorView(), R.id.UpdateAdmob));
		assertEquals("a14 Puzzle site 1.25 1000 12; a15 Notes site 0.40 300 4", rows("SELECT siteid, name, revenue, impressions, clicks FROM admob"));
		LinearLayout list = activity.findViewById(R.id.List);
		// Every app entry's site list holds all stored sites in row order, so Notes site is second
		// in both entries.
		for (int i = 0; i < 2; i++) {
			ListView sites = list.getChildAt(i).findViewById(R.id.ListView01);
			assertEquals(2, sites.getCount());
			assertEquals("Notes site", sites.getItemAtPosition(1));
		}
	}

	@Test
	public void tappingASiteLinksTheAppAndTappingAgainUnlinksIt() {
		sql("INSERT INTO google (name) VALUES ('Puzzle')",
				"INSERT INTO admob (siteid, name, revenue, impressions, clicks) VALUES ('a14', 'Puzzle site', '1.25', '1000', '12'), ('a15', 'Notes site', '0.40', '300', '4')");
		ActivityController<DeveloperMarketBuddy> controller = mainScreen();
		View entry = ((LinearLayout)controller.get().findViewById(R.id.List)).getChildAt(0);
		// BtnAdmob opens the entry's AdmobList, whose ListView01 lists the sites the app can be
		// linked to.
		entry.findViewById(R.id.BtnAdmob).performClick();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.AdmobList).getVisibility());
		ListView sites = entry.findViewById(R.id.ListView01);

		// Tapping position 1 stores that site's id, a15, as the app's admobid straight away. The
		// entry only shows the linked figures after pause and resume rebuild the list, so entry
		// and sites have to be looked up again.
		shadowOf(sites).performItemClick(1);
		assertEquals("a15", rows("SELECT admobid FROM google"));
		controller.pause().resume();
		entry = ((LinearLayout)controller.get().findViewById(R.id.List)).getChildAt(0);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.Admob).getVisibility());
		assertEquals("Impressions: 300; Clicks: 4; Revenue: 0.40$", text(entry, R.id.Admob));
		sites = entry.findViewById(R.id.ListView01);
		// The rebuilt list marks the linked site as checked.
		assertTrue(sites.isItemChecked(1));

		shadowOf(sites).performItemClick(1);
		// Tapping the checked site again clears admobid. rows() prints the SQL NULL as null
		// because getString returns null and StringBuilder appends it as that word.
		assertEquals("null", rows("SELECT admobid FROM google"));
		controller.pause().resume();
		entry = ((LinearLayout)controller.get().findViewById(R.id.List)).getChildAt(0);
		assertEquals(View.GONE, entry.findViewById(R.id.Admob).getVisibility());
	}

	@Test
	public void theFirstUpdateGoogleCreatesTheConsolesApps() throws Exception {
		// An empty AdMob password leaves the Google path as the only one in use.
		accounts("google-secret", "");
		DeveloperMarketBuddy activity = mainScreen().get();

		update(activity, R.id.UpdateGoogle);

		// The google table starts empty, so both rows are created from the console's app list.
		// orders stays empty on this first run, while the test with apps already stored does get
		// orders.
		assertEquals("Puzzle 12 1000 400 40% 3.5; Notes 3 50 45 90% 5",
				rows("SELECT name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars FROM google"));
		LinearLayout list = activity.findViewById(R.id.List);
		assertEquals("Installs: 400 (Total: 1000 => 40% active)\nOrders: 0; Ratings: 12; Stars: 3.5", text(list.getChildAt(0), R.id.Product));
		assertEquals("Update Google\n(0 min)", text(activity.getWindow().getDecorView(), R.id.UpdateGoogle));
		assertEquals("", rows("SELECT * FROM orders"));
	}

	@Test
	public void eachConsoleScrapeEndsItsThreadAndALaterOneSignsInAgain() throws Exception {
		accounts("google-secret", "");
		DeveloperMarketBuddy activity = mainScreen().get();
		activity.findViewById(R.id.UpdateGoogle).performClick();
		// The thread is read right after the click, while the service still holds it. Once the
		// update is over, it must end within five seconds.
		Thread google = ReflectionHelpers.getField(service, "_ThreadGoogle");
		idleUntil(activity.findViewById(R.id.UpdateGoogle)::isEnabled);
		google.join(5000);
		assertFalse(google.isAlive());

		// three hours on, the console's session has ended
		((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3 * 3600000L);
		update(activity, R.id.UpdateGoogle);
		assertEquals("Update Google\n(0 min)", text(activity.getWindow().getDecorView(), R.id.UpdateGoogle));
	}

	@Test
	public void onceAppsExistUpdateGoogleStoresTheExportsOrders() throws Exception {
		// Order 1001 is already stored with status 0. The update must change only its status and
		// must not add a second 1001 row.
		sql("INSERT INTO google (name) VALUES ('Puzzle')", "INSERT INTO google (name) VALUES ('Notes')",
				"INSERT INTO orders (productname, date, orderid, amount, status) VALUES ('Puzzle', '1764547200000', '1001', 0.99, 0)");
		accounts("google-secret", "");
		DeveloperMarketBuddy activity = mainScreen().get();

		update(activity, R.id.UpdateGoogle);

		// CHARGED is 1, CANCELLED 2, any other status 0; the known order 1001 only gets its new status
		assertEquals("Puzzle 1001 0.99 1; Puzzle 1002 0.99 2; Notes 1003 1.49 0", rows("SELECT productname, orderid, amount, status FROM orders ORDER BY orderid"));
		// The new order's date is stored as the milliseconds of local midnight on the order's day.
		assertTrue(rows("SELECT date FROM orders WHERE orderid='1002'").equals("" + new GregorianCalendar(2026, 11, 2).getTimeInMillis()));
		LinearLayout list = activity.findViewById(R.id.List);
		// Each app counts only its orders whose status is not 2. Puzzle's 1001, now 1, counts and
		// 1002, status 2, does not. Notes' 1003, status 0, counts.
		assertTrue(text(list.getChildAt(0), R.id.Product).contains("Orders: 1;"));
		assertTrue(text(list.getChildAt(1), R.id.Product).contains("Orders: 1;"));
		assertEquals("Update Google\n(0 min)", text(activity.getWindow().getDecorView(), R.id.UpdateGoogle));
	}

	@Test
	public void theExportIsAskedFromTwoDaysBeforeTheOldestSettledOrderUpToTomorrow() throws Exception {
		Calendar settled = new GregorianCalendar();
		// The one stored order is settled (status 1) and dated local midnight ten days ago.
		settled.set(settled.get(Calendar.YEAR), settled.get(Calendar.MONTH), settled.get(Calendar.DATE) - 10, 0, 0, 0);
		sql("INSERT INTO google (name) VALUES ('Puzzle')",
				"INSERT INTO orders (productname, date, orderid, amount, status) VALUES ('Puzzle', '" + settled.getTimeInMillis() + "', '1', 0.99, 1)");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/servers.json"))));
		JSONArray orders = new JSONArray();
		// The orders are dated 13, 12 and 0 days back, each at noon, and their ids are those day
		// counts. The window opens at midnight 12 days back, two days before the settled order, so
		// day 12 at noon is inside and day 13 is outside. Today's order is inside because the
		// window runs to tomorrow.
		for (int days : new int[] {13, 12, 0})
			orders.put(new JSONObject().put("id", "" + days).put("price", "1").put("status", "CHARGED").put("app", "Puzzle")
					.put("date", LocalDate.now().minusDays(days) + " 12:00:00"));
		Path file = Files.createTempFile("servers", ".json");
		// The default data is copied with its orders array replaced, and the servers are restarted
		// on that temporary file.
		Files.write(file, data.put("orders", orders).toString().getBytes());
		StandInServers.start(file.toString());
		accounts("google-secret", "");

		update(mainScreen().get(), R.id.UpdateGoogle);

		// Sorted as text this gives 0, the stored 1, then 12, with no order 13.
		assertEquals("0; 1; 12", rows("SELECT orderid FROM orders ORDER BY orderid"));
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheAppKeepsWhatItHad() throws Exception {
		// These rows must come through failed sign-ins unchanged.
		sql("INSERT INTO google (name, totalinstalls) VALUES ('Puzzle', '7')",
				"INSERT INTO admob (siteid, name, revenue, impressions, clicks) VALUES ('a14', 'Old site', '1', '10', '1')");
		accounts("wrong", "wrong");
		DeveloperMarketBuddy activity = mainScreen().get();

		update(activity, R.id.UpdateAdmob);
		assertEquals("a14 Old site 1 10 1", rows("SELECT siteid, name, revenue, impressions, clicks FROM admob"));

		activity.findViewById(R.id.UpdateGoogle).performClick();
		// A failed Google update shows only in the ACRA report that Logging writes for GetOrders,
		// because the button does not come back.
		idleUntil(() -> ShadowLog.getLogsForTag("ACRA").toString().contains("Error in GetOrders!"));
		// the console half waits for its 2-minute time-out, which this test does not wait for
		((Timer)ReflectionHelpers.getField(service, "_Timer")).cancel();
		assertFalse(activity.findViewById(R.id.UpdateGoogle).isEnabled());
		assertEquals("", rows("SELECT * FROM orders"));
		assertEquals("Puzzle 7", rows("SELECT name, totalinstalls FROM google"));
		// No update time is recorded for the failed update.
		assertEquals(0, prefs.getLong("update_google", 0));
	}

	@Test
	public void theFirstUpdateOfADayKeepsTheFiguresOfTheDayBefore() throws Exception {
		Calendar day = new GregorianCalendar();
		// today is local midnight of the current day. lastdate is set one day earlier, so the
		// first update sees a new day.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		prefs.edit().putLong("lastdate", today - 86400000L).commit();
		sql("INSERT INTO google (name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars) VALUES ('Puzzle', '1', '2', '3', '4%', 5)",
				"INSERT INTO admob (siteid, name, revenue, impressions, clicks) VALUES ('a14', 'Puzzle site', '0.5', '6', '7')");
		accounts("google-secret", "admob-secret");
		DeveloperMarketBuddy activity = mainScreen().get();

		// The first update copies the old figures into both history tables dated yesterday and
		// moves lastdate to today; an AdMob update alone also copies the google rows. The second
		// update falls on the same day and adds no history, which the one-row results show.
		update(activity, R.id.UpdateAdmob);
		update(activity, R.id.UpdateAdmob);

		long yesterday = today - 86400000L;
		assertEquals("Puzzle 1 2 3 4% 5 " + yesterday, rows("SELECT name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars, date FROM google_history"));
		assertEquals("a14 Puzzle site 0.5 6 7 " + yesterday, rows("SELECT siteid, name, revenue, impressions, clicks, date FROM admob_history"));
		assertEquals(today, prefs.getLong("lastdate", 0));
	}
}

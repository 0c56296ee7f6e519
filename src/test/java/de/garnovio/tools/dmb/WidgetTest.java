/*
 * Tests the home-screen widget through Robolectric's ShadowAppWidgetManager. It covers the per-app
 * display flags in widget_settings that the main screen's checkboxes set, and the widget_<id>_
 * preference keys that WidgetConfigure writes. It also covers WidgetProvider drawing the current
 * app's figures, the next button, and the update broadcast that starts UpdateStats to fetch fresh
 * figures from StandInServers. apps() stores Puzzle, linked to site a14 and with one charged
 * order, and Notes, which has no site and no order.
 */
package de.garnovio.tools.dmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServers;

public class WidgetTest extends AppTestCase {

	/**
	 * Puzzle's nine display flags, in the same order as the checkboxes compared below.
	 */
	private static final String SETTINGS = "SELECT productname, activeinstalls, totalinstalls, percentinstalls, orders, ratingcount, stars, impressions, clicks, revenue FROM widget_settings WHERE productname='Puzzle'";
	private ShadowAppWidgetManager widgets;

	@Before
	public void apps() {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		sql("INSERT INTO google (name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars, admobid) VALUES ('Puzzle', '12', '1000', '400', '40%', 3.5, 'a14')",
				"INSERT INTO google (name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars) VALUES ('Notes', '3', '50', '45', '90%', 5)",
				"INSERT INTO admob (siteid, name, revenue, impressions, clicks) VALUES ('a14', 'Puzzle site', '1.25', '1000', '12')",
				"INSERT INTO orders (productname, date, orderid, amount, status) VALUES ('Puzzle', '0', '1', 0.99, 1)");
	}

	/** A widget of the home screen, set to show these apps and drawn on the host's update broadcast. */
	private int widget(String... names) {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		// These keys match what WidgetConfigure writes: the number of apps, the index of the app
		// shown, and one name per index.
		prefs.edit().putInt("widget_" + id + "_count", names.length).putInt("widget_" + id + "_curindex", 0).commit();
		for (int i = 0; i < names.length; i++)
			prefs.edit().putString("widget_" + id + "_name_" + i, names[i]).commit();
		// Sending the update broadcast and then idling the main looper lets the provider draw the
		// widget before a test reads it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private String shown(int id) {
		View view = widgets.getViewFor(id);
		// TextView01 holds the name and TextView02 the figures. Joining them with a bar lets one
		// string compare both.
		return text(view, R.id.TextView01) + " | " + text(view, R.id.TextView02);
	}

	@Test
	public void theMainScreensCheckboxesShowAndStoreEachAppsDisplaySettings() {
		// Only Notes gets a settings row, with active installs and revenue off. Puzzle has no row
		// and all its boxes show checked, so a missing row shows every figure.
		sql("INSERT INTO widget_settings (productname, activeinstalls, totalinstalls, percentinstalls, orders, ratingcount, stars, impressions, clicks, revenue) VALUES ('Notes', 0, 1, 1, 1, 1, 1, 1, 1, 0)");
		LinearLayout list = Robolectric.setupActivity(DeveloperMarketBuddy.class).findViewById(R.id.List);
		int[] boxes = {R.id.chkActiveInstalls, R.id.chkTotalInstalls, R.id.chkInstallsPercent, R.id.chkOrders, R.id.chkRatingCount,
				R.id.chkStars, R.id.chkImpressions, R.id.chkClicks, R.id.chkRevenue};
		StringBuilder checked = new StringBuilder();
		for (int i = 0; i < 2; i++)
			for (int box : boxes)
				checked.append(((CheckBox)list.getChildAt(i).findViewById(box)).isChecked() ? 1 : 0);
		assertEquals("111111111" + "011111110", checked.toString());

		// Clicking stars and then orders stores Puzzle's row with those two flags at 0. Clicking
		// orders again sets it back to 1, so each click stores the box's new state.
		list.getChildAt(0).findViewById(R.id.chkStars).performClick();
		list.getChildAt(0).findViewById(R.id.chkOrders).performClick();
		assertEquals("Puzzle 1 1 1 0 1 0 1 1 1", rows(SETTINGS));
		list.getChildAt(0).findViewById(R.id.chkOrders).performClick();
		assertEquals("Puzzle 1 1 1 1 1 0 1 1 1", rows(SETTINGS));
	}

	@Test
	public void configuringAWidgetStoresItsAppsStartsTheUpdateAndDrawsIt() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		// Services started while setting up are cleared, so the next started service has to come
		// from the OK click.
		shadowOf(app).clearStartedServices();
		Intent configure = new Intent(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigure activity = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		ListView apps = activity.findViewById(R.id.ListView01);
		assertEquals(2, apps.getCount());
		assertEquals("Notes", apps.getItemAtPosition(1));
		// OK stays disabled until an app is picked.
		assertFalse(activity.findViewById(R.id.OK).isEnabled());

		shadowOf(apps).performItemClick(1);
		assertTrue(activity.findViewById(R.id.OK).isEnabled());
		activity.findViewById(R.id.OK).performClick();

		assertEquals(1, prefs.getInt("widget_" + id + "_count", 0));
		assertEquals(0, prefs.getInt("widget_" + id + "_curindex", -1));
		assertEquals("Notes", prefs.getString("widget_" + id + "_name_0", ""));
		// OK starts UpdateStats with the widget's id, draws the widget with the chosen app, and
		// returns RESULT_OK with that id before finishing.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateStats.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(shown(id).startsWith("Notes | "));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());

		// A second configure screen for the same widget, closed with Cancel, returns
		// RESULT_CANCELED and finishes.
		WidgetConfigure cancelled = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		cancelled.findViewById(R.id.Cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void theWidgetShowsTheAppsNameAndFiguresWithItsAdmobStats() {
		// Installs 400 come first, with the total and percentage in brackets, then the order,
		// rating and star figures. A third line gives site a14's impressions, clicks and revenue.
		assertEquals("Puzzle | I: 400 (1000 40%)\nO: 1 R: 12 S: 3.5\nI: 1000 C: 12 R: 1.25$", shown(widget("Puzzle")));
	}

	@Test
	public void theDisplaySettingsChooseTheBracketsAndLineBreaks() {
		int id = widget("Notes");
		// Each string sets the first six flags, active installs to stars, and the three AdMob
		// flags are set to 1. Notes has no site, so no AdMob line appears. With active and percent
		// on, the line reads I: 45 (90%). With total and orders on, it reads (50) and then O: 0 on
		// the next line. With all six off, the figures are empty.
		String[] settings = {"1, 0, 1, 0, 0, 0", "0, 1, 0, 1, 0, 0", "1, 0, 0, 0, 1, 1", "0, 0, 0, 0, 0, 0"};
		String[] shown = {"Notes | I: 45 (90%)\n", "Notes | (50)\nO: 0 ", "Notes | I: 45 \nR: 3 S: 5.0", "Notes | "};
		for (int i = 0; i < settings.length; i++) {
			sql("DELETE FROM widget_settings", "INSERT INTO widget_settings (productname, activeinstalls, totalinstalls, percentinstalls, orders, ratingcount, stars, impressions, clicks, revenue) VALUES ('Notes', "
					+ settings[i] + ", 1, 1, 1)");
			// UpdateWidget redraws at once, so each new settings row is shown without a broadcast.
			WidgetProvider.UpdateWidget(id);
			assertEquals(shown[i], shown(id));
		}
	}

	@Test
	public void nextShowsTheFollowingAppAndWrapsRound() {
		int id = widget("Puzzle", "Notes");
		// ImageButton01 moves to the next app, and after Notes, the last one, it wraps back to
		// Puzzle. The click takes effect through the main looper, which is idled before the widget
		// is read.
		widgets.getViewFor(id).findViewById(R.id.ImageButton01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(id).startsWith("Notes | "));
		widgets.getViewFor(id).findViewById(R.id.ImageButton01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(id).startsWith("Puzzle | "));
	}

	@Test
	public void theUpdateBroadcastStartsTheServiceWhichRedrawsEveryWidgetWithFreshFigures() throws Exception {
		StandInServers.start("src/test/resources/servers.json");
		// The stored figures are made stale so the fresh ones can be told apart afterwards.
		// Puzzle's order count also rises from 1 to 2 with the server's orders.
		sql("UPDATE admob SET impressions='1', clicks='0', revenue='0'", "UPDATE google SET currentinstalls='1'");
		accounts("google-secret", "admob-secret");
		int first = widget("Puzzle");
		int second = widget("Puzzle");
		assertEquals("Puzzle | I: 1 (1000 40%)\nO: 1 R: 12 S: 3.5\nI: 1 C: 0 R: 0$", shown(second));
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, second}));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast for both widgets starts UpdateStats. The two start intents it gives are
		// passed to one service controller as start ids 1 and 2.
		ServiceController<UpdateStats> service = Robolectric.buildService(UpdateStats.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		String fresh = "Puzzle | I: 400 (1000 40%)\nO: 2 R: 12 S: 3.5\nI: 1000 C: 12 R: 1.25$";
		// Both widgets must end up with the same fresh figures.
		idleUntil(() -> shown(first).equals(fresh) && shown(second).equals(fresh));
		assertEquals(fresh, shown(first));
		assertEquals(fresh, shown(second));
	}

	@Test
	public void withoutAccountsTheUpdateStillEndsSoTheNextStartUpdatesAgain() throws Exception {
		StandInServers.start("src/test/resources/servers.json");
		sql("UPDATE google SET currentinstalls='1'");
		int id = widget("Puzzle");
		// With no accounts the service still runs. The wait is for two log lines under tag dmb
		// that begin with Update Widgets.
		ServiceController<UpdateStats> service = Robolectric.buildService(UpdateStats.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idleUntil(() -> ShadowLog.getLogsForTag("dmb").stream().filter(log -> log.msg.startsWith("Update Widgets")).count() == 2);

		accounts("google-secret", "");
		// Once a Google account is entered, a second start on the same service must still fetch
		// fresh figures after the first start ran without accounts.
		service.startCommand(0, 2);
		String fresh = "Puzzle | I: 400 (1000 40%)\nO: 2 R: 12 S: 3.5\nI: 1000 C: 12 R: 1.25$";
		idleUntil(() -> shown(id).equals(fresh));
		assertEquals(fresh, shown(id));
	}

	@Test
	public void deletingAWidgetRemovesItsKeys() {
		int id = widget("Puzzle", "Notes");
		int other = widget("Notes");
		// Deleting one widget removes every widget_<id>_ key for that id only. The other widget's
		// names stay.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getAll().keySet().toString(), prefs.getAll().keySet().toString().contains("widget_" + id + "_"));
		assertEquals("Notes", prefs.getString("widget_" + other + "_name_0", ""));
	}
}

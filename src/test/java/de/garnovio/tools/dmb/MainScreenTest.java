/*
 * Drives the DeveloperMarketBuddy main screen through Robolectric. Rows put straight into the
 * database must appear as one list entry per google row. The two update buttons must be enabled
 * and labelled from the account preferences and the time of the last update. The second test opens
 * Preferences from the options menu, enters the accounts, and relies on pause and resume to make
 * the main screen read them again.
 */
package de.garnovio.tools.dmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestCase {

	@Test
	public void showsEachAppsFiguresAndTheUpdateButtons() {
		// Only Linked has an admobid, and it points to the admob row s1, so only Linked's entry
		// shows AdMob figures. Plain's three orders have statuses 1, 0 and 2, and its entry shows
		// Orders: 2, so the status-2 order is left out of the count.
		sql("INSERT INTO admob (siteid, name, revenue, impressions, clicks) VALUES ('s1', 'Site', '2.5', '100', '7')",
				"INSERT INTO google (name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars, admobid) VALUES ('Linked', '3', '50', '20', '40%', 4.5, 's1')",
				"INSERT INTO google (name, ratingcount, totalinstalls, currentinstalls, percentinstalls, stars) VALUES ('Plain', '1', '10', '5', '50%', 2)",
				"INSERT INTO orders (productname, date, orderid, amount, status) VALUES ('Plain', '0', 'o1', 1, 1), ('Plain', '0', 'o2', 1, 0), ('Plain', '0', 'o3', 1, 2)");
		// update_google is set 30 minutes and 30 seconds in the past. The button shows 30 min, so
		// the extra 30 seconds do not raise the label to 31.
		prefs.edit().putString("GoogleEmail", "dev@example.com").putString("GooglePassword", "pw")
				.putLong("update_google", now() - 30 * 60000 - 30000).commit();

		DeveloperMarketBuddy activity = Robolectric.setupActivity(DeveloperMarketBuddy.class);

		LinearLayout list = activity.findViewById(R.id.List);
		assertEquals(2, list.getChildCount());
		View linked = list.getChildAt(0);
		assertEquals("Linked", text(linked, R.id.Name));
		assertEquals("Installs: 20 (Total: 50 => 40% active)\nOrders: 0; Ratings: 3; Stars: 4.5", text(linked, R.id.Product));
		assertEquals("Impressions: 100; Clicks: 7; Revenue: 2.5$", text(linked, R.id.Admob));
		View plain = list.getChildAt(1);
		// stars was stored as the integer 2 and is shown as 2.0.
		assertEquals("Installs: 5 (Total: 10 => 50% active)\nOrders: 2; Ratings: 1; Stars: 2.0", text(plain, R.id.Product));
		assertEquals(View.GONE, plain.findViewById(R.id.Admob).getVisibility());

		Button google = activity.findViewById(R.id.UpdateGoogle);
		assertTrue(google.isEnabled());
		assertEquals("Update Google\n(30 min)", google.getText().toString());
		Button admob = activity.findViewById(R.id.UpdateAdmob);
		// No AdMob preferences are set, so the AdMob button stays disabled and asks for an account
		// instead of showing minutes.
		assertFalse(admob.isEnabled());
		assertEquals("Enter Admob account in settings", admob.getText().toString());
	}

	@Test
	public void theMenuOpensTheSettingsWhoseAccountsEnableBothButtonsOnResume() {
		ActivityController<DeveloperMarketBuddy> controller = Robolectric.buildActivity(DeveloperMarketBuddy.class).setup();
		DeveloperMarketBuddy activity = controller.get();
		// A fresh install has no accounts, so the Google button starts disabled with its prompt
		// text.
		assertFalse(activity.findViewById(R.id.UpdateGoogle).isEnabled());
		assertEquals("Enter Google account in settings", text(activity.getWindow().getDecorView(), R.id.UpdateGoogle));

		// The PopupMenu only supplies an empty Menu for the activity's own onCreateOptionsMenu to
		// fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.List)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.Preferences));
		Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settingsIntent.getComponent().getClassName());
		// Preferences is built from the same intent that the menu item started. Setting each
		// EditTextPreference's text stores it in the default shared preferences, which the main
		// screen reads.
		Preferences settings = Robolectric.buildActivity(Preferences.class, settingsIntent).setup().get();
		for (String key : new String[] {"GoogleEmail", "GooglePassword", "AdmobEmail", "AdmobPassword", "AdmobApikey"})
			((EditTextPreference)settings.findPreference(key)).setText("entered");
		// Pause followed by resume is the only refresh this test triggers, so the main screen has
		// to re-read the accounts in its resume path.
		controller.pause().resume();

		assertTrue(activity.findViewById(R.id.UpdateGoogle).isEnabled());
		assertTrue(activity.findViewById(R.id.UpdateAdmob).isEnabled());
	}
}

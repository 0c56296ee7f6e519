/*
 * Checks three app parts on their own, each on a fresh install from AppTestCase. It checks the
 * error report that Logging writes under the ACRA log tag, the schema that DMBSQliteHelper ends
 * with whether it creates the database or upgrades it, and the colours CheckedHighlightTextView
 * uses for each checked state.
 */
package de.garnovio.tools.dmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppPartsTest extends AppTestCase {

	@Test
	public void aLoggedExceptionGivesASilentReportCarryingTheMessage() {
		// Init has to run before LogE. The single LogE call must give exactly one ACRA log entry,
		// and that entry must carry the message text and the exception's class and message.
		Logging.Init(app);
		Logging.LogE("Error in GetOrders!", new IllegalStateException("no form"));

		List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ACRA");
		assertEquals(1, reports.size());
		String report = reports.get(0).msg;
		assertTrue(report, report.contains("YOUR_ACRA_FORM_ID"));
		assertTrue(report, report.contains("msg = Error in GetOrders!"));
		assertTrue(report, report.contains("IllegalStateException: no form"));
	}

	@Test
	public void theDatabaseIsCreatedAtVersion5() {
		SQLiteDatabase db = new DMBSQliteHelper(app).getReadableDatabase();
		assertEquals(5, db.getVersion());
		// The fresh database and the upgraded one must reach the same version 5 with the same six
		// tables. tables() leaves out SQLite's and Android's own bookkeeping tables, so the list
		// names only the app's tables, sorted by name.
		assertEquals("[admob, admob_history, google, google_history, orders, widget_settings]", tables(db).toString());
	}

	@Test
	public void anUpgradeFromVersion2CreatesTheLaterTables() {
		// On a new install the databases folder may not exist yet, so it is made before the file
		// is opened directly.
		app.getDatabasePath("DMBDB").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DMBDB"), null);
		old.execSQL("CREATE TABLE admob (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, name TEXT, revenue TEXT, impressions TEXT, clicks TEXT);");
		old.execSQL("CREATE TABLE google (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ratingcount TEXT, totalinstalls TEXT, currentinstalls TEXT, percentinstalls TEXT, stars FLOAT, admobid TEXT);");
		// Marking this hand-built schema as version 2 makes DMBSQliteHelper open the same DMBDB
		// file through its upgrade path from 2 rather than through a fresh create.
		old.setVersion(2);
		old.close();

		SQLiteDatabase db = new DMBSQliteHelper(app).getReadableDatabase();
		assertEquals(5, db.getVersion());
		assertEquals("[admob, admob_history, google, google_history, orders, widget_settings]", tables(db).toString());
	}

	private static List<String> tables(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
		while (cur.moveToNext())
			names.add(cur.getString(0));
		cur.close();
		return names;
	}

	@Test
	public void checkedHighlightTextViewShowsItsState() {
		CheckedHighlightTextView view = new CheckedHighlightTextView(app);
		view.setChecked(true);
		assertTrue(view.isChecked());
		// Checked gives a background of rgb(21, 220, 35) and the light-theme primary text colour.
		// toggle switches to unchecked, which gives a transparent background and the dark-theme
		// text colour.
		assertEquals(Color.rgb(21, 220, 35), ((ColorDrawable)view.getBackground()).getColor());
		assertEquals(app.getResources().getColor(android.R.color.primary_text_light), view.getCurrentTextColor());
		view.toggle();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)view.getBackground()).getColor());
		assertEquals(app.getResources().getColor(android.R.color.primary_text_dark), view.getCurrentTextColor());
	}
}

package de.garnovio.tools.dmb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs as a newly installed app (the app's data loaded into static fields goes too), on a
 * device whose clock shows the time of day.
 */
@RunWith(DmbTestRunner.class)
public abstract class AppTestCase {

	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void newInstall() {
		ReflectionHelpers.setStaticField(Product.class, "_Loaded", false);
		ReflectionHelpers.setStaticField(Product.class, "_Products", new ArrayList<Product>());
		ReflectionHelpers.setStaticField(AdmobHelper.class, "_Loaded", false);
		AdmobHelper.SiteNames.clear();
		AdmobHelper.SiteIds.clear();
		ReflectionHelpers.setStaticField(WidgetDisplaySettings.class, "_DBH", null);
		if (CookieHandler.getDefault() instanceof CookieManager)
			((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The time as the app reads it. */
	protected static long now() {
		Time t = new Time();
		t.setToNow();
		return t.toMillis(false);
	}

	/** The accounts as entered in the settings; the stand-in servers' data file knows them with the right passwords. */
	protected void accounts(String googlePassword, String admobPassword) {
		prefs.edit().putString("GoogleEmail", "dev@example.com").putString("GooglePassword", googlePassword)
				.putString("AdmobEmail", "ads@example.com").putString("AdmobPassword", admobPassword).putString("AdmobApikey", "k3y").commit();
	}

	protected void sql(String... statements) {
		DMBSQliteHelper helper = new DMBSQliteHelper(app);
		for (String statement : statements)
			helper.getWritableDatabase().execSQL(statement);
		helper.close();
	}

	/** The rows that the query gives, their values parted by spaces and the rows by semicolons. */
	protected String rows(String query) {
		StringBuilder rows = new StringBuilder();
		Cursor cur = new DMBSQliteHelper(app).getReadableDatabase().rawQuery(query, null);
		while (cur.moveToNext()) {
			for (int i = 0; i < cur.getColumnCount(); i++)
				rows.append(i == 0 ? "" : " ").append(cur.getString(i));
			rows.append(cur.isLast() ? "" : "; ");
		}
		cur.close();
		return rows.toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

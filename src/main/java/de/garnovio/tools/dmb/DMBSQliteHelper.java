/*
 * Opens the DMBDB database at schema version 5, which has six tables: current AdMob and store
 * stats, a history table for each, per-product widget settings and orders. onCreate builds all six
 * for a new install. onUpgrade only adds the tables that came after the stored version, and never
 * alters existing ones.
 */
package de.garnovio.tools.dmb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DMBSQliteHelper extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing databases, so a new table needs both an onCreate
	 * statement and a version-guarded onUpgrade block.
	 */
	private static final int DATABASE_VERSION = 5;
	
	private static final String ADMOB_DB = "admob";
	private static final String GOOGLE_DB = "google";
	private static final String ADMOB_HISTORY_DB = "admob_history";
	private static final String GOOGLE_HISTORY_DB = "google_history";
	private static final String WIDGET_SETTINGS_DB = "widget_settings";
	private static final String ORDERS_DB = "orders";
	
	public DMBSQliteHelper(Context context) {
		super(context, "DMBDB", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// GetStats reads admob columns by position, so this column order must stay as it is.
		db.execSQL("CREATE TABLE admob (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, name TEXT, revenue TEXT, impressions TEXT, clicks TEXT);");
		db.execSQL("CREATE TABLE google (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ratingcount TEXT, totalinstalls TEXT, currentinstalls TEXT, percentinstalls TEXT, stars FLOAT, admobid TEXT);");
		db.execSQL("CREATE TABLE admob_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, name TEXT, revenue TEXT, impressions TEXT, clicks TEXT, date TEXT);");
		db.execSQL("CREATE TABLE google_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ratingcount TEXT, totalinstalls TEXT, currentinstalls TEXT, percentinstalls TEXT, stars FLOAT, date TEXT);");
		db.execSQL("CREATE TABLE widget_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, activeinstalls INTEGER, totalinstalls INTEGER, percentinstalls INTEGER, orders INTEGER, ratingcount INTEGER, stars INTEGER, impressions INTEGER, clicks INTEGER, revenue INTEGER);");
		db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, date TEXT, orderid TEXT, amount FLOAT, status INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block checks a version range independently, so an upgrade from 2 to 5 runs all
		// three blocks in order.
		if(oldVersion <= 2 && newVersion >= 3) {
			db.execSQL("CREATE TABLE admob_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, name TEXT, revenue TEXT, impressions TEXT, clicks TEXT, date TEXT);");
			db.execSQL("CREATE TABLE google_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ratingcount TEXT, totalinstalls TEXT, currentinstalls TEXT, percentinstalls TEXT, stars FLOAT, orders INTEGER, date TEXT);");
		}
		if(oldVersion <= 3 && newVersion >= 4) {
			db.execSQL("CREATE TABLE widget_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, activeinstalls INTEGER, totalinstalls INTEGER, percentinstalls INTEGER, orders INTEGER, ratingcount INTEGER, stars INTEGER, impressions INTEGER, clicks INTEGER, revenue INTEGER);");
		}
		// An upgrade from 3 to 5 skips the first block and runs this one after the widget_settings
		// block.
		if(oldVersion <= 4 && newVersion >= 5) {
			db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, date TEXT, orderid TEXT, amount FLOAT, status INTEGER);");
		}
	}

}

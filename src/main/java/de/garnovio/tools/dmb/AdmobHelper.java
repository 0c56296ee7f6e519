/*
 * Logs in to the AdMob v2 API for a session token, fetches the account's sites and each site's
 * stats for the current day, and stores them in the local admob table. Site ids and names are also
 * kept in two static lists. Login has to succeed first, because every later request adds the
 * stored client key and token to its URL. Load fills the lists from the table on its first call,
 * UpdateSites wipes and rebuilds both the table and the lists, UpdateStats refreshes the numbers
 * for ids already in the list, and GetStats reads one row back.
 */
package de.garnovio.tools.dmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdmobHelper {

	private String _Token;
	private String _ApiKey;
	HtmlDownloadHelper _Dh;
	/**
	 * SiteNames and SiteIds are always appended together, so the same index names the same site in
	 * both.
	 */
	public static ArrayList<String> SiteNames = new ArrayList<String>();
	static ArrayList<String> SiteIds = new ArrayList<String>();
	/**
	 * While this is true, Load returns at once; UpdateSites refills the lists directly and leaves
	 * this flag alone.
	 */
	private static boolean _Loaded = false;
	
	public AdmobHelper() {
		_Dh = new HtmlDownloadHelper();
	}
	
	/**
	 * On success the key and the token from data.token are stored and true is returned; any
	 * network, parse or missing-field error is logged and gives false, and the previous token
	 * stays in place.
	 */
	public Boolean Login(String email, String password, String apikey) {
		try {
			String data = _Dh.Post("https://api.admob.com/v2/auth/login", "client_key", apikey, "email", email, "password", password);
			JSONObject obj = (JSONObject)new JSONTokener(data).nextValue();
			_ApiKey = apikey;
			_Token = obj.getJSONObject("data").getString("token");
			return true;
		} catch (Exception e) {
			Logging.LogE("Error in AdMob Login!", e);
			return false;
		}
	}
	
	public AdmobStats GetStats(Context context, String siteid) {
		AdmobStats stats = null;
		DMBSQliteHelper dbhelper = new DMBSQliteHelper(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String query = "SELECT * FROM admob WHERE siteid=?";
		Cursor cur = db.rawQuery(query, new String[] { siteid });
		if(cur.moveToFirst()) {
			// Columns are read by position (1 siteid, 2 name, 3 revenue, 4 impressions, 5 clicks);
			// the constructor takes clicks before impressions, hence 5 before 4.
			stats = new AdmobStats(cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(5), cur.getString(4));
		}
		cur.close();
		dbhelper.close();
		return stats;
	}
	
	private void UpdateStats(String siteid, SQLiteDatabase db) {
		try {
			Calendar c = new GregorianCalendar();
			// Calendar.MONTH counts from zero, hence the +1; parts are not zero-padded, so March
			// 5th of year Y becomes "Y-3-5".
			String date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
			String data = _Dh.Get("https://api.admob.com/v2/site/stats?client_key=" + _ApiKey + "&token="+ _Token + "&site_id="+ siteid +"&start_date="+ date +"&end_date=" + date);
			JSONObject obj2 = (JSONObject)new JSONTokener(data).nextValue();
			// Start and end date are the same day, and only the first entry of the data array is
			// read.
			obj2 = obj2.getJSONArray("data").getJSONObject(0);
			String revenue = obj2.getString("revenue");
			String impressions =obj2.getString("impressions");
			String clicks =obj2.getString("clicks");
			// With a null database the stats are fetched but not stored.
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("revenue", revenue);
				values.put("impressions", impressions);
				values.put("clicks", clicks);
				// This only changes an existing row with this siteid; it never inserts one, so for
				// an unknown site nothing is written.
				db.update("admob", values, "siteid=?", new String[] { siteid });
			}
		} catch (Exception e) {
			Logging.LogE("Error in Admob UpdateStats!", e);
		}
	}
	
	private static String padLeft(String s, int n) {
	    return String.format("%1$#" + n + "s", s);
	}
	
	public static void Load(Context context) {
		if(_Loaded) {
			return;
		}
		DMBSQliteHelper dbhelper = new DMBSQliteHelper(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT siteid, name FROM admob", null);
		while(cur.moveToNext()) {
			SiteIds.add(cur.getString(0));
			SiteNames.add(cur.getString(1));
		}
		cur.close();
		dbhelper.close();
		_Loaded = true;
	}
	
	/**
	 * All rows and both lists are cleared before the download, so a failure leaves them empty or
	 * filled only up to the site that failed.
	 */
	public void UpdateSites(Context context) {
		DMBSQliteHelper dbhelper = new DMBSQliteHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.delete("admob", null, null);
		SiteNames.clear();
		SiteIds.clear();
		try {
			String data = _Dh.Get("https://api.admob.com/v2/site/search?client_key=" + _ApiKey + "&token="+ _Token);
			JSONObject obj = (JSONObject)new JSONTokener(data).nextValue();
			JSONArray objs = obj.getJSONArray("data");
			for(int i = 0; i < objs.length(); i++) {
				JSONObject obj2 = objs.getJSONObject(i);
				String id = obj2.getString("id");
				String name = obj2.getString("name");
				ContentValues values = new ContentValues();
				values.put("siteid", id);
				values.put("name", name);
				db.insert("admob", null, values);
				SiteNames.add(name);
				SiteIds.add(id);
				// Called after the insert so the update in UpdateStats finds the new row.
				UpdateStats(id, db);
			}
		} catch(Exception e) {
			Logging.LogE("ERror in Admob UpdateSites!", e);
		}
		db.close();
	}
	
	/**
	 * Walks SiteIds, so Load or UpdateSites must have filled it first; a site whose request fails
	 * is logged and skipped.
	 */
	public void UpdateStats(Context context) {
		DMBSQliteHelper dbh = new DMBSQliteHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		for(String id : SiteIds) {
			UpdateStats(id, db);
		}
		db.close();
	}
	
}

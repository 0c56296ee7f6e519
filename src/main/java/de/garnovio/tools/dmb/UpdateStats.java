/*
 * Background service that refreshes app sales and ad statistics into a local SQLite database and
 * then refreshes home-screen widgets. Update first copies the current google and admob tables into
 * history tables when the day has changed. It then starts one of three worker threads and queues
 * the caller's Handler for a completion message. The Google worker runs two halves in parallel: an
 * order CSV download over HTTP (GetOrders) and a console scrape driven through WebViewHelper
 * messages into HtmlReceived on a private Looper. CheckGoogle joins the two halves through the
 * Ready/Finished flags. The finishing steps notify and clear the waiting handlers and swap in a
 * fresh Thread, while _RunningWidgetUpdate counts the widget refreshes a widget-triggered run
 * still awaits.
 */
package de.garnovio.tools.dmb;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateStats extends Service{

	private SharedPreferences _Prefs;
	/**
	 * Midnight of the day the tables were last copied into history; persisted as "lastdate" so a
	 * day change is also detected across service restarts.
	 */
	private long _LastDate;
	/**
	 * Start time of the last console scrape, kept only in memory and starting at 0, so the first
	 * Google update after the service is created always scrapes.
	 */
	private long _LastGoogle;
	
	public static final int UPDATE_GOOGLE = 1;
	public static final int UPDATE_ADMOB_FULL = 2;
	public static final int UPDATE_ADMOB_STATS = 3;
	
	/**
	 * A Thread can be started only once, so each finishing step swaps in a new one; Update starts
	 * a thread only while it is still NEW, so an Update arriving mid-run just queues its handler.
	 */
	private Thread _ThreadGoogle;
	private Thread _ThreadAdmobFull;
	private Thread _ThreadAdmobStats;
	
	/**
	 * The Google update has two halves, orders (1) and console (2). Ready means the half has ended
	 * by any path. Finished means it ended successfully, and is set before Ready. CheckGoogle acts
	 * only once both halves are Ready.
	 */
	private volatile Boolean Google1Ready = false;
	private volatile Boolean Google2Ready = false;
	private volatile Boolean Google1Finished = false;
	private volatile Boolean Google2Finished = false;
	
	/**
	 * Handlers waiting for the next completion of each worker; each gets one empty message whose
	 * what is the matching UPDATE_ constant, then the list is cleared.
	 */
	private ArrayList<Handler> _HandlersGoogle = new ArrayList<Handler>();
	private ArrayList<Handler> _HandlersAdmobFull = new ArrayList<Handler>();
	private ArrayList<Handler> _HandlersAdmobStats = new ArrayList<Handler>();
	
	private HtmlXpath _WVxp = new HtmlXpath();

	/**
	 * Scrape state for HtmlReceived: 0 expects the login form, 1 checks each page for the app
	 * listing.
	 */
	int Status;
	private Looper _GoogleLooper;
	
	/**
	 * UpdateWidgets calls still expected from a widget-triggered run; onStartCommand sets it to 2
	 * (Google join plus Admob stats) and ignores new starts until it falls back to 0.
	 */
	private int _RunningWidgetUpdate = 0;
	/**
	 * Widget ids gathered from start intents without duplicates; every UpdateWidgets call
	 * refreshes all of them.
	 */
	private ArrayList<Integer> _AppWidgetIds = new ArrayList<Integer>();
	/**
	 * Schedules the scrape timeout; it is replaced after cancel because a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private Timer _Timer = new Timer();
	
	@Override
	public void onCreate() {
		Logging.Init(getApplicationContext());
		
		_Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to today, so the very first Update copies nothing into history.
		_LastDate = _Prefs.getLong("lastdate", GetDayInMillis());
		_ThreadGoogle = new Thread(DoUpdateGoogle);
		_ThreadGoogle.setName("GOOGLE");
		_ThreadAdmobFull = new Thread(DoUpdateAdmobFull);
		_ThreadAdmobStats = new Thread(DoUpdateAdmobStats);
	}

	/**
	 * Returns tomorrow's date as zero-padded yyyy-MM-dd, the end of the order request window;
	 * month 3 and day 7 become "-03-07".
	 */
	private String GetTodayOrderDate()
	{
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DATE, 1);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DATE);
		return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
	}
	
	/**
	 * Takes the earliest order with status above 0 (charged or cancelled as set by GetOrders),
	 * parses its millisecond date string and returns that day minus two as yyyy-MM-dd; with no
	 * such row the fixed default is returned.
	 */
	private String GetLastOrderDate()
	{
		SQLiteDatabase db = (new DMBSQliteHelper(this)).getReadableDatabase();
		Cursor cur = db.query("orders", 
				new String[]{"date"}, 
				"status>0",
				null,
				null,
				null,
				"date ASC",
				"1");
		String ret = "2000-01-01";
		if (cur.moveToFirst()) {
			String val = cur.getString(0);
			long millis = new Long(val);
			Calendar c = new GregorianCalendar();
			c.clear();
			c.setTimeInMillis(millis);
			c.add(Calendar.DATE, -2);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH)+1;
			int day = c.get(Calendar.DATE);
			ret = year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
		}
		cur.close();
		db.close();
		return ret;
	}
	
	/**
	 * Local midnight of today in milliseconds, built by clearing a calendar and setting only year,
	 * month and day; Update compares it with _LastDate.
	 */
	private long GetDayInMillis()
	{
		Calendar c2 = new GregorianCalendar();
		Calendar c = new GregorianCalendar();
		c.clear();
		c.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DATE));
		return c.getTimeInMillis();
	}
	/**
	 * Lets a client bound in the same process call Update directly with its own Handler.
	 */
	public class LocalBinder extends Binder {
		UpdateStats getService() {
            return UpdateStats.this;
        }
    }
	
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Product.Load(getApplicationContext());
		AdmobHelper.Load(getApplicationContext());
		
		// A null intent comes from the system restarting a sticky service; Product and AdmobHelper
		// are loaded, but nothing is updated.
		if (intent == null)
			return START_NOT_STICKY;
		
		int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (wid != -1 && !_AppWidgetIds.contains(wid))
			_AppWidgetIds.add(wid);
		
		if (_RunningWidgetUpdate > 0) {
			return START_NOT_STICKY;
		}
		else {
			_RunningWidgetUpdate = 2;
			Update(UpdateStats.UPDATE_GOOGLE, null);
			Update(UpdateStats.UPDATE_ADMOB_STATS, null);
			return START_STICKY;
		}
	}
	/**
	 * Once per new day, copies every google and admob row into the history tables stamped with the
	 * old _LastDate and persists the new day before dispatching. Columns are read by position, so
	 * indices 1 to 6 must match the table layouts.
	 */
	public void Update(int what, Handler handler)
	{
		if (_LastDate != GetDayInMillis()) {
			DMBSQliteHelper helper = new DMBSQliteHelper(this);
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM google", null);
			while (cur.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("name", cur.getString(1));
				values.put("ratingcount", cur.getString(2));
				values.put("totalinstalls", cur.getString(3));
				values.put("currentinstalls", cur.getString(4));
				values.put("percentinstalls", cur.getString(5));
				values.put("stars", cur.getFloat(6));
				values.put("date", "" + _LastDate);
				db.insert("google_history", null, values);
			}
			cur.close();
			cur = db.rawQuery("SELECT * FROM admob", null);
			while (cur.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("siteid", cur.getString(1));
				values.put("name", cur.getString(2));
				values.put("revenue", cur.getString(3));
				values.put("impressions", cur.getString(4));
				values.put("clicks", cur.getString(5));
				values.put("date", "" + _LastDate);
				db.insert("admob_history", null, values);
			}
			cur.close();
			db.close();
			
			_LastDate = GetDayInMillis();
			SharedPreferences.Editor edit = _Prefs.edit();
			edit.putLong("lastdate", _LastDate);
			edit.commit();
		}
			
		// An unknown what still performs the daily copy but starts no thread.
		switch(what) {		
		case UPDATE_GOOGLE:
			if (handler != null)
				_HandlersGoogle.add(handler);
			// A running thread is left alone; the queued handler is notified when the current run
			// finishes.
			if (_ThreadGoogle.getState() == Thread.State.NEW)
				_ThreadGoogle.start();
			break;
		case UPDATE_ADMOB_FULL:
			if (handler != null)
				_HandlersAdmobFull.add(handler);
			if (_ThreadAdmobFull.getState() == Thread.State.NEW)
				_ThreadAdmobFull.start();
			break;
		case UPDATE_ADMOB_STATS:
			if (handler != null)
				_HandlersAdmobStats.add(handler);
			if (_ThreadAdmobStats.getState() == Thread.State.NEW)
				_ThreadAdmobStats.start();
			break;
		}
	}
	
	private Runnable DoUpdateGoogle = new Runnable(){
		public void run() {	
			try {
				// Without Google credentials both halves are marked ready but not finished, so
				// CheckGoogle notifies handlers without saving an update time.
				if (_Prefs.getString("GoogleEmail", "").equals("") || _Prefs.getString("GooglePassword", "").equals("")) {
					Google1Ready = true;
					Google2Ready = true;
					CheckGoogle();
					return;
				}
				
				(new Thread(GetOrders)).start();
				
				// The orders half was just started on its own thread and runs in parallel with the
				// console half below.
				Time t = new Time();
				t.setToNow();
				long curtime = t.toMillis(false);
				
				// 1000*60*60*2 is two hours; a scrape within that span is skipped and counted as
				// successful.
				if (curtime - _LastGoogle < (1000 * 60 * 60 * 2)) {
					Google2Finished = true;
					Google2Ready = true;
					CheckGoogle();
				}
				else {					
					_LastGoogle = curtime;
					// This thread gets its own Looper, which lets WebViewHelper post results to
					// HtmlReceived. Looper.loop() blocks until the loop is quit by the timeout
					// task or by HtmlReceived once the listing is scraped. Each scrape starts at the
					// login step.
					Looper.prepare();
					_GoogleLooper = Looper.myLooper();
					Status = 0;
					WebViewHelper.Init(UpdateStats.this, HtmlReceived);
					WebViewHelper.Get("https://market.android.com/publish/Home");
					
					// 1000*60*2 is two minutes; on timeout the web view and loop are stopped and
					// the console half is marked ready but not finished, so no Google update time
					// is saved.
					_Timer.schedule(new TimerTask() {
						public void run() {
							Logging.LogE("Error in Developer Console Parse, Timeout");
							WebViewHelper.Deinit();
							_ThreadGoogle.interrupt();
							if (_GoogleLooper != null) {
								_GoogleLooper.quit();
								_GoogleLooper = null;
							}
							Google2Ready = true;
							CheckGoogle();
						}
					}, 1000 * 60 * 2);
					Looper.loop();
				}
				
			}
			catch (Exception ex) {
			}
		}
	};
	
	/**
	 * Full Admob refresh through UpdateSites; the update time is saved only after a successful
	 * login, and missing credentials go straight to notification without refreshing widgets.
	 */
	private Runnable DoUpdateAdmobFull = new Runnable(){
		public void run() {
			
			if (_Prefs.getString("AdmobEmail", "").equals("") ||
					_Prefs.getString("AdmobPassword", "").equals("") ||
					_Prefs.getString("AdmobApikey", "").equals(""))
			{
				AdmobFullFinished();
				return;
			}
			
			Logging.Log("Start Admob Full");
			
			AdmobHelper ah = new AdmobHelper();
			if (ah.Login(_Prefs.getString("AdmobEmail", ""), _Prefs.getString("AdmobPassword", ""), _Prefs.getString("AdmobApikey", ""))) {
				ah.UpdateSites(getApplicationContext());
				SaveUpdateTime("admob");
			}
			
			AdmobFullFinished();
			Logging.Log("Admob Full finished!");
			UpdateWidgets();
		}
	};
	
	/**
	 * Every path through the stats refresh calls UpdateWidgets once, one of the two decrements a
	 * widget-triggered run waits for.
	 */
	private Runnable DoUpdateAdmobStats = new Runnable(){
		public void run() {
				
			if (_Prefs.getString("AdmobEmail", "").equals("") ||
					_Prefs.getString("AdmobPassword", "").equals("") ||
					_Prefs.getString("AdmobApikey", "").equals("")) 
			{
				UpdateWidgets();
				AdmobStatsFinished();
				return;
			}
			
			Logging.Log("Start Admob Stats");
			
			// Written before login as well as after success, so the Admob time advances even when
			// login fails.
			SaveUpdateTime("admob");

			AdmobHelper ah = new AdmobHelper();
			if (ah.Login(_Prefs.getString("AdmobEmail", ""), _Prefs.getString("AdmobPassword", ""), _Prefs.getString("AdmobApikey", ""))) {
				ah.UpdateStats(UpdateStats.this);
				SaveUpdateTime("admob");
			}	
		
			Logging.Log("Admob Stats finished!");
			
			UpdateWidgets();
			AdmobStatsFinished();
		}
	};
	
	/**
	 * Sends UPDATE_ADMOB_FULL to each waiting handler, clears the list and swaps in a fresh Thread
	 * so the next Update can start another run.
	 */
	private void AdmobFullFinished()
	{
		for(Handler handler : _HandlersAdmobFull)
			handler.sendEmptyMessage(UPDATE_ADMOB_FULL);
		_HandlersAdmobFull.clear();
		_ThreadAdmobFull = new Thread(DoUpdateAdmobFull);
	}
	
	private void AdmobStatsFinished()
	{
		
		for(Handler handler : _HandlersAdmobStats)
			handler.sendEmptyMessage(UPDATE_ADMOB_STATS);
		_HandlersAdmobStats.clear();
		_ThreadAdmobStats = new Thread(DoUpdateAdmobStats);
	}
	
	/**
	 * Decrements the pending count without going below 0 and refreshes every recorded widget.
	 */
	private void UpdateWidgets() {
		
		Logging.Log("Update Widgets - remaining: " + _RunningWidgetUpdate + "; Widgets: " + _AppWidgetIds.size());
		
		if (_RunningWidgetUpdate > 0)
			_RunningWidgetUpdate--;
		
		for(int i=0; i<_AppWidgetIds.size(); i++)
		{
			int id = _AppWidgetIds.get(i);
			WidgetProvider.UpdateWidget(id);
		}
	}
	
	/**
	 * Stores the current time under "update_" plus the source key, e.g. "update_admob".
	 */
	protected void SaveUpdateTime(String what) {
		Time t = new Time();
		t.setToNow();
		long time = t.toMillis(false);
		SharedPreferences.Editor edit = _Prefs.edit();
		edit.putLong("update_" + what, time);
		edit.commit();
	}

	/**
	 * synchronized because the orders thread, the Google thread, its looper handler and the
	 * timeout can all call it; flags are reset before handlers are notified so the next run starts
	 * clean.
	 */
	private synchronized void CheckGoogle()
	{
		if (Google1Ready && Google2Ready) {
			
			// The Google update time is saved only when both halves succeeded.
			if (Google1Finished && Google2Finished)
				SaveUpdateTime("google");
			
			Google1Ready = false;
			Google2Ready = false;
			Google1Finished = false;
			Google2Finished = false;
			for(Handler handler : _HandlersGoogle)
				handler.sendEmptyMessage(UPDATE_GOOGLE);
			_HandlersGoogle.clear();
			_ThreadGoogle = new Thread(DoUpdateGoogle);
			
			UpdateWidgets();
		}
	}
	
		
	/**
	 * Logs in over HTTP with the stored credentials, requests orders from GetLastOrderDate to
	 * tomorrow and stores the CSV reply. With no products it reports success without any network
	 * access; an exception leaves Google1Finished false but still marks the half ready.
	 */
	private Runnable GetOrders = new Runnable(){
		public void run() {
			
			if (Product.Count() == 0) {
				Google1Finished = true;
				Google1Ready = true;
				CheckGoogle();
			}
			else {			
				Logging.Log("Start get Orders");
				
				try {			
					HtmlXpath xph = new HtmlXpath();
					HtmlDownloadHelper dh = new HtmlDownloadHelper();
			
					String html = dh.Get("https://www.google.com/accounts/ServiceLogin?service=sierra&continue=https://checkout.google.com/sell/orders"); 
					String start = "id=\"gaia_loginform\"";
					String end = "</form>";
					// The login form is cut out from the last "<form" before its id to its closing
					// tag, so only that form is parsed.
					int starti = html.lastIndexOf("<form", html.indexOf(start));
					int endi = html.indexOf(end, starti);
					html = html.substring(starti, endi + end.length());
					Save(html);
					xph.SetHtml(html);
					
					List<NameValuePair> values = xph.GetHiddenInputs("gaia_loginform");
					values.add(new BasicNameValuePair("Email", _Prefs.getString("GoogleEmail", "")));
					values.add(new BasicNameValuePair("Passwd", _Prefs.getString("GooglePassword", "")));
					html = dh.Post("https://www.google.com/accounts/ServiceLoginAuth", values);
					
					xph.SetHtml(html);
					
					HtmlXpath.FormHelper fh = xph.GetOrdersNew();
					fh.Params.add(new BasicNameValuePair("start-date", GetLastOrderDate()));
					fh.Params.add(new BasicNameValuePair("end-date", GetTodayOrderDate()));
					fh.Params.add(new BasicNameValuePair("column-style", "EXPANDED"));
					fh.Params.add(new BasicNameValuePair("_type", "order-list-request"));
					
					String csv = dh.Post(fh.Url, fh.Params);
					
					CSVReader reader = new CSVReader(new StringReader(csv));
					List<String[]> results = reader.readAll();
					
					// The first CSV row is a header and is skipped.
					Boolean first = true;
					SQLiteDatabase db = (new DMBSQliteHelper(getApplicationContext())).getWritableDatabase();
					for (String[] strings : results) {
						if (first) {
							first = false;
							continue;
						}
						
						// The first space-separated token of column 2 is yyyy-MM-dd, converted to
						// local midnight in milliseconds as stored in orders.date.
						String date = strings[2].split(" ")[0];
						String[] dateparts = date.split("-");
						Calendar c = new GregorianCalendar();
						c.clear();
						c.set(Calendar.YEAR, new Integer(dateparts[0]));
						c.set(Calendar.MONTH, new Integer(dateparts[1])-1);
						c.set(Calendar.DAY_OF_MONTH, new Integer(dateparts[2]));
						long datelong = c.getTimeInMillis();
						
						// Fields are read by fixed position; the price accepts a comma decimal, so
						// "1,99" becomes 1.99.
						String orderid = strings[0].split(" ")[1];
						float price = new Float(strings[4].trim().replace(',', '.'));
						String productName = strings[27];
						String status = strings[6];
						
						Cursor cur = db.rawQuery("SELECT orderid FROM orders WHERE orderid=?", new String[]{orderid});
						ContentValues valuesi = new ContentValues();
						// CHARGED maps to 1, CANCELLED to 2, anything else to 0; an existing order
						// only gets its status updated, a new one gets every column.
						valuesi.put("status", status.equals("CHARGED") ? 1 : status.equals("CANCELLED") ? 2 : 0);
						if (cur.getCount() == 0) {
							valuesi.put("productname", productName);
							valuesi.put("date", "" + datelong);
							valuesi.put("orderid", orderid);
							valuesi.put("amount", price);
							db.insert("orders", null, valuesi);
						}
						else {
							db.update("orders", valuesi, "orderid=?", new String[]{orderid});
						}
						cur.close();
					}
					db.close();
					
					Product.LoadOrders();
					
					Logging.Log("Get Orders finished!");
					
					Product.Save();
					Google1Finished = true;
				}
				catch(Exception ex) {
					Logging.LogE("Error in GetOrders!", ex);
				}
				Google1Ready = true;
				CheckGoogle();
			}
		}
	};
	
	/**
	 * Runs on the Google thread's Looper. Any page titled Developer Console moves to state 1; in
	 * state 0 the page is treated as the login form and posted, and in state 1 pages without the
	 * listing are ignored until it appears or the timeout fires.
	 */
	private Handler HtmlReceived = new Handler(){

		public void handleMessage(Message msg)
		{
			String html = msg.getData().getString("html");
			if (html.contains("<title>Developer Console</title>"))
				Status = 1;
			switch (Status)
			{
			case 0:
				// login
				Logging.Log("LoginScreen for Developer Console");
				_WVxp.SetHtml(html);
				List<NameValuePair> values = _WVxp.GetHiddenInputs("gaia_loginform");
				values.add(new BasicNameValuePair("Email", _Prefs.getString("GoogleEmail", "")));
				values.add(new BasicNameValuePair("Passwd", _Prefs.getString("GooglePassword", "")));
				WebViewHelper.Post("https://www.google.com/accounts/ServiceLoginAuth", values);
				Status = 1;
				break;
			case 1:
				Save(html);
				Logging.Log("checking for listing");
				if (html.contains("<div class=\"listingTable\">"))
				{					
					Logging.Log("Start scraping...");
					
					// Cancelling keeps the timeout from marking the half failed after success; a
					// new Timer is needed for the next run.
					_Timer.cancel();
					_Timer = new Timer();
					
					String end = "<div class=\"promotext\">";
					int startpos = html.indexOf("<div class=\"listingTable\">");
					int endpos = html.indexOf(end) - 37;
					html = html.substring(startpos, endpos);
					Save(html);
					Logging.Log("Count: " + (endpos-startpos));
					
					_WVxp.SetHtml(html);
					Logging.Log("After SetHtml");
					
					_WVxp.GetAppInfos();
					Logging.Log("After GetAppInfos");
					
					WebViewHelper.Deinit();
					// quitSafely lets already-due messages run, then Looper.loop in DoUpdateGoogle
					// returns and that thread ends.
					_ThreadGoogle.interrupt();
					if (_GoogleLooper != null) {
						_GoogleLooper.quitSafely();
						_GoogleLooper = null;
					}
					
					Logging.Log("Developer Console Finished!");
					
					Product.Save();
					
					Google2Finished = true;
					Google2Ready = true;
					
					CheckGoogle();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Overwrites the private file html.html with the text; write errors are ignored.
	 */
	private void Save(String string) {
		try {
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("html.html", MODE_PRIVATE));
			out.write(string);
			out.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Reads the private file html.txt whole into a String using the default charset; a missing
	 * file gives a zero-length array and so no text.
	 */
	private String Load()
	{
		int length = (int)(new File(getFilesDir().getAbsolutePath() + "/html.txt")).length();
		byte[] bytes = new byte[length];
		try {
			openFileInput("html.txt").read(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(bytes);
	}
}

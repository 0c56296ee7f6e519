/*
 * Main screen that lists each product's store figures and linked AdMob stats, and starts stat
 * updates through the bound UpdateStats service. An update click records the type in _UpdateType
 * and counts it in Requests, then either binds the service (onServiceConnected then starts the
 * requested updates) or calls Update directly on the already bound service. The service reports back through
 * UpdateListHandler, which lowers the count, unbinds once nothing is pending, re-enables the
 * matching button and rebuilds the list. UpdateList rebuilds every view from preferences and the
 * static data that Product and AdmobHelper load in onCreate.
 */
package de.garnovio.tools.dmb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class DeveloperMarketBuddy extends Activity {

	private SharedPreferences _Prefs;
	/**
	 * Both request codes double as the Message.what values UpdateListHandler uses to decide which
	 * button to re-enable.
	 */
	protected static final int REQUEST_GOOGLE_UPDATE = 1;
	protected static final int REQUEST_ADMOB_UPDATE = 2;
	/**
	 * Non-null only while bound; both click handlers use it to choose between binding and calling
	 * Update directly.
	 */
	private UpdateStats _Service = null;
	/**
	 * The types requested and not yet reported, as bits (REQUEST_GOOGLE_UPDATE and
	 * REQUEST_ADMOB_UPDATE). bindService connects asynchronously, so onServiceConnected starts each
	 * of them; UpdateList keeps their buttons disabled.
	 */
	private int _UpdateType;
	/**
	 * Number of updates started but not yet reported; the service is unbound when it returns to
	 * zero.
	 */
	private int Requests = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Logging stays silent until Init stores a context, so this runs before any other code can
		// log.
		Logging.Init(getApplicationContext());
		
		_Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Update google
		findViewById(R.id.UpdateGoogle).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_UpdateType |= REQUEST_GOOGLE_UPDATE;
				Requests++;
				// Bind Service, unless a bind is pending: onServiceConnected starts this type too
				if (_Service == null && Requests == 1)
					bindService(new Intent(getApplicationContext(), UpdateStats.class), mConnection, Context.BIND_AUTO_CREATE);
				else if (_Service != null)
					_Service.Update(REQUEST_GOOGLE_UPDATE, UpdateListHandler);
				// Disable button
				findViewById(R.id.UpdateGoogle).setEnabled(false);
			}
		});

		// Update admob
		findViewById(R.id.UpdateAdmob).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_UpdateType |= REQUEST_ADMOB_UPDATE;
				Requests++;
				// Bind Service, unless a bind is pending: onServiceConnected starts this type too
				if (_Service == null && Requests == 1)
					bindService(new Intent(getApplicationContext(), UpdateStats.class), mConnection, Context.BIND_AUTO_CREATE);
				else if (_Service != null)
					_Service.Update(REQUEST_ADMOB_UPDATE, UpdateListHandler);
				// Disable button
				findViewById(R.id.UpdateAdmob).setEnabled(false);
			}
		});

		// Product and AdmobHelper data must be loaded before UpdateList reads Product.GetAll,
		// SiteNames and SiteIds.
		Product.Load(this);
		AdmobHelper.Load(this);
		UpdateList();
	}

	@Override
	protected void onResume() {
		// Refreshes after returning from Preferences so account checks and elapsed minutes are
		// current; on first start this follows onCreate's own call.
		UpdateList();
		super.onResume();
	}

	/**
	 * Update main list on view
	 * 
	 */
	private void UpdateList() {

		// Button texts
		long gtime = _Prefs.getLong("update_google", 0);
		// A missing timestamp defaults to 0, so the elapsed time is huge and the label shows
		// ">120".
		long atime = _Prefs.getLong("update_admob", 0);
		Time t = new Time();
		t.setToNow();
		long ctime = t.toMillis(false);
		// Milliseconds to whole minutes: 1,800,000 ms gives 30 and shows "30 min", while 7,500,000
		// ms gives 125 and shows ">120".
		int gminutes = (int)((ctime - gtime) / 1000 / 60);
		int aminutes = (int)((ctime - atime) / 1000 / 60);
		((Button)findViewById(R.id.UpdateGoogle)).setText("Update Google\n(" + (gminutes > 120 ? ">120" : gminutes) + " min)");
		((Button)findViewById(R.id.UpdateAdmob)).setText("Update AdMob\n(" + (aminutes > 120 ? ">120" : aminutes) + " min)");

		// Check account prefs
		Button btn = (Button)findViewById(R.id.UpdateGoogle);
		// Missing credentials disable the button and replace the minute label with a prompt.
		if (_Prefs.getString("GoogleEmail", "").equals("") || _Prefs.getString("GooglePassword", "").equals("")) {
			btn.setEnabled(false);
			btn.setText("Enter Google account in settings");
		}
		else
			btn.setEnabled((_UpdateType & REQUEST_GOOGLE_UPDATE) == 0);
		btn = (Button)findViewById(R.id.UpdateAdmob);
		// AdMob needs three settings, so any one left empty disables its button.
		if (_Prefs.getString("AdmobEmail", "").equals("") || _Prefs.getString("AdmobPassword", "").equals("") || _Prefs.getString("AdmobApikey", "").equals("")) {
			btn.setEnabled(false);
			btn.setText("Enter Admob account in settings");
		}
		else
			btn.setEnabled((_UpdateType & REQUEST_ADMOB_UPDATE) == 0);

		// Product list
		LinearLayout list = (LinearLayout)findViewById(R.id.List);
		// The list is rebuilt from scratch each time, so old entries are removed first to avoid
		// duplicates.
		list.removeAllViews();
		LayoutInflater inf = LayoutInflater.from(this);
		int index = 0;
		for (Product p : Product.GetAll()) {
			// Add entry
			inf.inflate(R.layout.programentry, list);
			// inflate with a root attaches the entry and returns the parent, so the new child is
			// fetched by index; this holds because the list was just emptied.
			View entry = list.getChildAt(index++);
			// Name
			TextView txt = (TextView)entry.findViewById(R.id.Name);
			txt.setText(p.Name);
			// Button
			entry.findViewById(R.id.BtnAdmob).setTag(entry);
			entry.findViewById(R.id.BtnAdmob).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					View al = ((View)v.getTag()).findViewById(R.id.AdmobList);
					View ov = ((View)v.getTag()).findViewById(R.id.Overview);
					// Each click swaps which of the site list and the overview is visible, so
					// exactly one of them shows.
					if (al.getVisibility() == View.GONE) {
						al.setVisibility(View.VISIBLE);
						ov.setVisibility(View.GONE);
					}
					else {
						al.setVisibility(View.GONE);
						ov.setVisibility(View.VISIBLE);
					}
				}
			});
			final ListView l = ((ListView)entry.findViewById(R.id.ListView01));
			// The adapter carries the product, and the item listener reaches it through
			// aa.Product.
			final CustomArrayAdapter<String> aa = new CustomArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, AdmobHelper.SiteNames, p);
			l.setAdapter(aa);
			l.setTag(entry);
			// AddItemClickListener
			l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Select AdMob
					if (AdmobHelper.SiteIds.get(position).equals(aa.Product.AdmobId)) {
						l.setItemChecked(position, false);
						aa.Product.AdmobId = null;
					}
					else
						aa.Product.AdmobId = AdmobHelper.SiteIds.get(position);
					// Every change is saved at once.
					Product.Save();
				}
			});
			// Mark AdmobId
			for (int i = 0 ; i < AdmobHelper.SiteIds.size() ; i++) {
				String id = AdmobHelper.SiteIds.get(i);
				if (id.equals(p.AdmobId))
					l.setItemChecked(i, true);
			}
			
			// Overview
			// # General
			TextView txtProduct = (TextView)entry.findViewById(R.id.Product);
			txtProduct.setText("Installs: " + p.CurrentInstalls + " (Total: " + p.TotalInstalls + " => " + p.PercentInstalls + " active)\n"
					+ "Orders: " + p.Orders + "; Ratings: " + p.RatingCount + "; Stars: " + p.Stars);
			// # AdMob
			TextView txtAdmob = (TextView)entry.findViewById(R.id.Admob);
			// The AdMob line is hidden for products with no linked site.
			if (p.AdmobId == null)
				txtAdmob.setVisibility(View.GONE);
			else {
				txtAdmob.setVisibility(View.VISIBLE);
				AdmobHelper ah = new AdmobHelper();
				AdmobStats stats = ah.GetStats(this, p.AdmobId);
				// If no stats are returned, the line keeps whatever text it already had.
				if (stats != null)
					txtAdmob.setText("Impressions: " + stats.Impressions + "; Clicks: " + stats.Clicks + "; Revenue: " + stats.Revenue + "$");
			}
			
			// # Widget Display Settings
			final WidgetDisplaySettings wds = WidgetDisplaySettings.Load(getApplicationContext(), p.Name);
			// ->ActiveInstalls
			((CheckBox)entry.findViewById(R.id.chkActiveInstalls)).setChecked(wds.ActiveInstalls);
			((CheckBox)entry.findViewById(R.id.chkActiveInstalls)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.ActiveInstalls = isChecked;
					wds.Save();
				}});
			// ->TotalInstalls
			((CheckBox)entry.findViewById(R.id.chkTotalInstalls)).setChecked(wds.TotalInstalls);
			((CheckBox)entry.findViewById(R.id.chkTotalInstalls)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.TotalInstalls = isChecked;
					wds.Save();
				}});
			// ->PercentInstalls
			((CheckBox)entry.findViewById(R.id.chkInstallsPercent)).setChecked(wds.PercentInstalls);
			((CheckBox)entry.findViewById(R.id.chkInstallsPercent)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.PercentInstalls = isChecked;
					wds.Save();
				}});
			// ->Orders
			((CheckBox)entry.findViewById(R.id.chkOrders)).setChecked(wds.Orders);
			((CheckBox)entry.findViewById(R.id.chkOrders)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.Orders = isChecked;
					wds.Save();
				}});
			// ->RatingCount
			((CheckBox)entry.findViewById(R.id.chkRatingCount)).setChecked(wds.RatingCount);
			((CheckBox)entry.findViewById(R.id.chkRatingCount)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.RatingCount = isChecked;
					wds.Save();
				}});
			// ->Stars
			((CheckBox)entry.findViewById(R.id.chkStars)).setChecked(wds.Stars);
			((CheckBox)entry.findViewById(R.id.chkStars)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.Stars = isChecked;
					wds.Save();
				}});
			// ->Impressions
			((CheckBox)entry.findViewById(R.id.chkImpressions)).setChecked(wds.Impressions);
			((CheckBox)entry.findViewById(R.id.chkImpressions)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.Impressions = isChecked;
					wds.Save();
				}});
			// ->Clicks
			((CheckBox)entry.findViewById(R.id.chkClicks)).setChecked(wds.Clicks);
			((CheckBox)entry.findViewById(R.id.chkClicks)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.Clicks = isChecked;
					wds.Save();
				}});
			// ->Revenue
			((CheckBox)entry.findViewById(R.id.chkRevenue)).setChecked(wds.Revenue);
			((CheckBox)entry.findViewById(R.id.chkRevenue)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wds.Revenue = isChecked;
					wds.Save();
				}});
		}
	}
	
	/** Handle update yield */
	private Handler UpdateListHandler = new Handler() {
		// msg.what carries the update type that finished; this runs on the thread that created the
		// handler, so views can be touched here.
		@Override
		public void handleMessage(Message msg) {
			// All done?
			Requests--;
			_UpdateType &= ~msg.what;
			// Unbinding only once nothing is pending keeps the service alive for overlapping
			// Google and AdMob updates.
			if (Requests == 0 && _Service != null) {      
				// De-init
				try {unbindService(mConnection);}
				catch (Exception ex) {}
				// Cleared so the next click binds again instead of calling a released service.
				_Service = null;
			}
			// Enable button
			if (msg.what == REQUEST_GOOGLE_UPDATE)
				findViewById(R.id.UpdateGoogle).setEnabled(true);
			// Only the button for the finished type is re-enabled.
			if (msg.what == REQUEST_ADMOB_UPDATE)
				findViewById(R.id.UpdateAdmob).setEnabled(true);
			// Update list
			UpdateList();
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {
		// The cast to LocalBinder works only because UpdateStats runs in this process. The update
		// requested when binding began is started here.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to UpdateStats, cast the IBinder and get the service instance
			_Service = ((UpdateStats.LocalBinder)service).getService();
			// Start each requested update
			for (int type = REQUEST_GOOGLE_UPDATE; type <= REQUEST_ADMOB_UPDATE; type++)
				if ((_UpdateType & type) != 0)
					_Service.Update(type, UpdateListHandler);
		}
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so a later click rebinds.
			_Service = null;
		}
	};
	@Override
	protected void onDestroy() {
		// An unfinished update's binding is released with the screen.
		if (Requests > 0)
			unbindService(mConnection);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Preferences item does anything.
		switch(item.getItemId()) {
			case R.id.Preferences: {
	            Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
	            startActivity(settingsActivity);
				break;
			}
		}
        // Returns true for every item, including ids not handled above.
        return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}

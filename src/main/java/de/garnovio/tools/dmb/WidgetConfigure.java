/*
 * Configuration screen shown when a widget is added: the user ticks products in a multiple-choice
 * list, and OK stores their names under keys beginning "widget_" plus the widget id, refreshes the
 * widget and returns RESULT_OK with that id. Until OK is pressed the result stays RESULT_CANCELED.
 */
package de.garnovio.tools.dmb;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

public class WidgetConfigure extends Activity {
	private int _AppWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set first so that leaving by any path before OK reports cancellation for the widget.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.widgetconfigure);
		
		findViewById(R.id.OK).setEnabled(false);
		
		Product.Load(getApplicationContext());
		AdmobHelper.Load(getApplicationContext());	 		
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras no button listeners are attached and the id keeps its default of 0.
		if (extras != null) {
		    _AppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		    findViewById(R.id.OK).setOnClickListener(saveClick);
		    
		    findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		final ListView lv = (ListView) findViewById(R.id.ListView01);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, Product.GetAllNames()));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// OK is enabled only while at least one row is checked.
				findViewById(R.id.OK).setEnabled(lv.getCheckItemIds().length > 0);
			}
		});
		
		super.onCreate(savedInstanceState);
	}

	View.OnClickListener saveClick = new View.OnClickListener() {
	    public void onClick(View v) {
	    	
	    	Context context = WidgetConfigure.this.getApplicationContext();
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor e = config.edit();
	    	
			ListView lv = (ListView) findViewById(R.id.ListView01);
			// Checked ids are used as indexes into GetAllNames, so the list must show names in
			// that order; ticking rows 0 and 2 stores count 2, name_0 = names[0] and name_1 =
			// names[2].
			long[] ids = lv.getCheckItemIds();
			e.putInt("widget_" + _AppWidgetId + "_count", ids.length);
			// Resets the stored index to 0 for this widget.
			e.putInt("widget_" + _AppWidgetId + "_curindex", 0);
			String[] names = Product.GetAllNames(); 
	    	for(int i=0; i<ids.length; i++)
	    		e.putString("widget_" + _AppWidgetId + "_name_" + i, names[(int)ids[i]]);
	    	
			e.commit();
	    	
		    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

	        WidgetProvider.UpdateData(getApplicationContext(), _AppWidgetId);
	        WidgetProvider.updateDisplayState(context, views, _AppWidgetId);
	        
		    Intent resultValue = new Intent();
		    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _AppWidgetId);
		    setResult(RESULT_OK, resultValue);
		    finish();
	    }
	};
}

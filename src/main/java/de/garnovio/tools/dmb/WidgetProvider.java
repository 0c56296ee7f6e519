package de.garnovio.tools.dmb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider
{
	private final static String	COMMAND_NEXT			= "de.garnovio.tools.dmb.NEXT";
	/**
	 * Ids from the most recent onUpdate; UpdateAllWidgets fails with a null array if no onUpdate
	 * has run yet.
	 */
	private static int[]		_AppWidgetIdsToUpdate;
	/**
	 * Kept static so UpdateWidget can rebuild views without a Context argument; each entry point
	 * overwrites it.
	 */
	private static Context		_Context;

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		Logging.Log( "Update Widget!" );
		final int N = appWidgetIds.length;
		_AppWidgetIdsToUpdate = appWidgetIds;
		_Context = context;
		for (int i = 0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			// Starts the stats service for this widget, then draws at once with whatever data is
			// already stored.
			WidgetProvider.UpdateData( context, appWidgetId );

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget );

			// Tell the AppWidgetManager to perform an update on the current
			// app widget
			updateDisplayState( context, views, appWidgetId );
		}
	}

	public static void UpdateData( Context context, int widgetId )
	{
		_Context = context;

		// start the service for data loading, passing this widget's ID
		Intent i = new Intent( _Context, UpdateStats.class );
		i.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId );
		_Context.startService( i );
	}

	public static void UpdateAllWidgets()
	{
		for (int i = 0; i < _AppWidgetIdsToUpdate.length; i++)
		{
			int id = _AppWidgetIdsToUpdate[i];
			UpdateWidget( id );
		}
	}

	public static void UpdateWidget( int widgetId )
	{
		RemoteViews remoteView = new RemoteViews( _Context.getPackageName(), R.layout.widget );
		WidgetProvider.updateDisplayState( _Context, remoteView, widgetId );
	}

	@SuppressWarnings( "deprecation" )
	public static void updateDisplayState( Context context, RemoteViews remoteView, int widgetId )
	{
		// The invalid id is the default used when an intent has no id extra, so it is skipped here.
		if ( widgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
			return;

		_Context = context;

		// first get the state from the preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		// Preference keys per widget: "widget_<id>_count", "widget_<id>_curindex" and
		// "widget_<id>_name_<n>" for n from 0 to count-1.
		int count = prefs.getInt( "widget_" + widgetId + "_count", 0 );
		int index = prefs.getInt( "widget_" + widgetId + "_curindex", 0 );

		String productName = prefs.getString( "widget_" + widgetId + "_name_" + index, "" );

		// and then the products
		AdmobHelper.Load( context );
		Product.Load( context );

		// get the product with name productName
		Product product = Product.Find( productName );

		// With no matching product, only the layout is pushed, leaving the text views untouched.
		if ( product != null )
		{
			// set the next button to advance the index (if count has more than
			// one)
			if ( count > 1 )
				remoteView.setOnClickPendingIntent(
						R.id.ImageButton01,
						WidgetProvider.makeControlPendingIntent( context, WidgetProvider.COMMAND_NEXT, widgetId ) );

			remoteView.setTextViewText( R.id.TextView01, product.Name );

			StringBuilder sb = new StringBuilder();

			// load the settings of this widget for this product
			WidgetDisplaySettings wds = WidgetDisplaySettings.Load( _Context, productName );
			if ( wds.ActiveInstalls )
			{
				sb.append( "I: " );
				sb.append( product.CurrentInstalls );
				sb.append( " " );
			}
			// and here the totalInstalls
			if ( wds.TotalInstalls )
			{
				// Total and percent share one pair of brackets: both on gives "(total percent)",
				// one alone gives "(value)".
				sb.append( "(" );
				sb.append( product.TotalInstalls );
				if ( !wds.PercentInstalls )
					sb.append( ")" );
			}

			// and here the percentInstalls
			if ( wds.PercentInstalls )
			{
				if ( !wds.TotalInstalls )
					sb.append( "(" );
				else
					sb.append( " " );
				sb.append( product.PercentInstalls );
				sb.append( ")" );
			}

			if ( wds.ActiveInstalls || wds.TotalInstalls || wds.PercentInstalls )
				sb.append( "\n" );

			// Orders
			if ( wds.Orders )
			{
				sb.append( "O: " );
				sb.append( product.Orders );
				sb.append( " " );
			}

			// Ratings
			if ( wds.RatingCount )
			{
				sb.append( "R: " );
				sb.append( product.RatingCount );
				sb.append( " " );
			}

			// and here the stars
			if ( wds.Stars )
			{
				sb.append( "S: " );
				sb.append( product.Stars );
			}

			// The second line break is added only when an AdMob block follows.
			if ( (wds.Orders || wds.RatingCount || wds.Stars) && product.AdmobId != null )
				sb.append( "\n" );

			// Add AdMob data
			if ( product.AdmobId != null )
			{
				AdmobHelper ah = new AdmobHelper();
				AdmobStats as = ah.GetStats( context, product.AdmobId );
				if ( as != null )
				{
					if ( wds.Impressions )
					{
						sb.append( "I: " );
						sb.append( as.Impressions );
						sb.append( " " );
					}

					if ( wds.Clicks )
					{
						sb.append( "C: " );
						sb.append( as.Clicks );
						sb.append( " " );
					}
					// here we need to add the revenue
					if ( wds.Revenue )
					{
						sb.append( "R: " );
						sb.append( as.Revenue );
						sb.append( "$" );
					}
				}
			}

			remoteView.setTextViewText( R.id.TextView02, sb.toString() );
		}

		AppWidgetManager.getInstance( context ).updateAppWidget( widgetId, remoteView );
	}

	@Override
	@SuppressWarnings( "deprecation" )
	public void onReceive( Context context, Intent intent )
	{
		RemoteViews remoteView = new RemoteViews( context.getPackageName(), R.layout.widget );
		Logging.Log( "Widget onReceive: " + intent.getAction() );

		// Update broadcasts may carry one id or an id array; the array wins if both are present.
		if ( intent.getAction().equals( AppWidgetManager.ACTION_APPWIDGET_UPDATE ) )
		{
			int[] ints = null;
			if ( intent.hasExtra( AppWidgetManager.EXTRA_APPWIDGET_ID ) )
				ints = new int[] {intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID )};

			if ( intent.hasExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS ) )
				ints = intent.getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );

			// If neither extra is present, ints stays null and onUpdate fails on its length.
			onUpdate( context, AppWidgetManager.getInstance( context ), ints );
		}

		if ( intent.getAction().equals( AppWidgetManager.ACTION_APPWIDGET_DELETED ) )
		{
			// here we should delete them
			int[] widgetIds = null;

			if ( intent.hasExtra( AppWidgetManager.EXTRA_APPWIDGET_ID ) )
			{
				widgetIds = new int[] {intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID )};
			}

			if ( intent.hasExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS ) )
			{
				widgetIds = intent.getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );
			}

			if ( widgetIds != null )
				onDeleted( context, widgetIds );
		}

		if ( intent.getAction().equals( COMMAND_NEXT ) )
		{
			// Id comes from the "id" extra set by makeControlPendingIntent.
			int widgetId = intent.getIntExtra( "id", AppWidgetManager.INVALID_APPWIDGET_ID );

			// Next has been clicked.
			// we have to switch to the next index
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			int count = prefs.getInt( "widget_" + widgetId + "_count", 0 );
			int index = prefs.getInt( "widget_" + widgetId + "_curindex", 0 );

			// Wraps to 0 after the last product; with count 3 the index goes 0, 1, 2, 0.
			index++;
			if ( index >= count )
				index = 0;

			final SharedPreferences.Editor edit = prefs.edit();
			edit.putInt( "widget_" + widgetId + "_curindex", index );
			edit.commit();

			// then update the display
			updateDisplayState( context, remoteView, widgetId );
		}
	}

	/*
	 * Deletes the reference of the widget from the preferences
	 */
	@Override
	public void onDeleted( Context context, int[] appWidgetIds )
	{
		// look if we have an id and delete it
		Logging.Log( "delete widget!" );
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		final SharedPreferences.Editor edit = prefs.edit();

		for (int appWidgetId : appWidgetIds)
		{
			// we need to get the count for the loop
			int count = prefs.getInt( "widget_" + appWidgetId + "_count", 0 );
			edit.remove( "widget_" + appWidgetId + "_count" );
			edit.remove( "widget_" + appWidgetId + "_curindex" );
			for (int i = 0; i < count; i++)
			{
				edit.remove( "widget_" + appWidgetId + "_name_" + i );
			}
		}
		// commit changes
		edit.commit();
	}

	private static PendingIntent makeControlPendingIntent( Context context, String command, int appWidgetId )
	{
		Intent active = new Intent();
		active.setAction( command );
		active.putExtra( "id", appWidgetId );
		// Widget id is the request code, so each widget gets its own PendingIntent rather than
		// sharing one with a stale id extra.
		return PendingIntent.getBroadcast( context, appWidgetId, active, 0 );
	}
}

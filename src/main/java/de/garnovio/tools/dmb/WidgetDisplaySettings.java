/*
 * Stores the nine widget display flags for one product in the widget_settings SQLite table, keyed
 * by product name. Load must run first because it creates the shared database helper; it then
 * returns either the stored flags or a new object with all flags true that is marked unsaved. Save
 * writes each flag as 1 or 0, inserting a row with the product name the first time and updating by
 * product name afterwards.
 */
package de.garnovio.tools.dmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WidgetDisplaySettings
{
	public Boolean	ActiveInstalls	= true;
	public Boolean	TotalInstalls	= true;
	public Boolean	PercentInstalls	= true;
	public Boolean	Orders			= true;
	public Boolean	RatingCount		= true;
	public Boolean	Stars			= true;
	public Boolean	Impressions		= true;
	public Boolean	Clicks			= true;
	public Boolean	Revenue			= true;

	/**
	 * Tells Save whether to insert or update; it is cleared after the insert so a later Save on
	 * the same object updates instead.
	 */
	private Boolean	_New			= false;
	private String	_ProductName;

	/**
	 * Only Load assigns this, so calling Save before any Load throws a NullPointerException.
	 */
	private static DMBSQliteHelper	_DBH;

	private WidgetDisplaySettings( Boolean ActiveInstalls, Boolean TotalInstalls, Boolean PercentInstalls,
			Boolean Orders, Boolean RatingCount, Boolean Stars, Boolean Impressions, Boolean Clicks, Boolean Revenue,
			String ProductName )
	{
		this.ActiveInstalls = ActiveInstalls;
		this.TotalInstalls = TotalInstalls;
		this.PercentInstalls = PercentInstalls;
		this.Orders = Orders;
		this.RatingCount = RatingCount;
		this.Stars = Stars;
		this.Impressions = Impressions;
		this.Clicks = Clicks;
		this.Revenue = Revenue;

		this._ProductName = ProductName;
	}

	/**
	 * The nine flags keep their field defaults of true.
	 */
	private WidgetDisplaySettings( String ProductName )
	{
		this._ProductName = ProductName;
		this._New = true;
	}

	public void Save()
	{
		// we have to save our object into the database
		SQLiteDatabase db = WidgetDisplaySettings._DBH.getWritableDatabase();

		// each flag is stored as 1 or 0
		ContentValues values = new ContentValues();
		values.put( "activeinstalls", (ActiveInstalls ? 1 : 0) );
		values.put( "totalinstalls", (TotalInstalls ? 1 : 0) );
		values.put( "percentinstalls", (PercentInstalls ? 1 : 0) );
		values.put( "orders", (Orders ? 1 : 0) );
		values.put( "ratingcount", (RatingCount ? 1 : 0) );
		values.put( "stars", (Stars ? 1 : 0) );
		values.put( "impressions", (Impressions ? 1 : 0) );
		values.put( "clicks", (Clicks ? 1 : 0) );
		values.put( "revenue", (Revenue ? 1 : 0) );

		if ( _New )
		{
			values.put( "productname", _ProductName );
			db.insert( "widget_settings", null, values );
			_New = false;
		}
		else
		{
			// Which row to update, based on the product name
			String selection = "productname=?";
			String[] selectionArgs = {_ProductName};

			db.update( "widget_settings", values, selection, selectionArgs );
		}
		db.close();
	}

	public static WidgetDisplaySettings Load( Context context, String ProductName )
	{
		// The helper is built once from the first caller's context and reused by later loads.
		if ( _DBH == null )
		{
			_DBH = new DMBSQliteHelper( context );
		}

		SQLiteDatabase db = _DBH.getReadableDatabase();
		// we need to load it from the database
		Cursor cur = db.rawQuery( "SELECT * FROM widget_settings WHERE productname=?", new String[] {ProductName} );

		WidgetDisplaySettings prod;
		// No row for this name yields defaults, and the next Save inserts them.
		if ( cur.getCount() == 0 )
		{
			// we have none! We will create new!
			prod = new WidgetDisplaySettings( ProductName );
		}
		else
		{
			// we have all. Create the settings
			cur.moveToFirst();
			// Only the first matching row is read; columns 2 to 10 map in order to the nine flags,
			// and any stored value other than 1 (for example 0 or 2) reads as false.
			prod = new WidgetDisplaySettings( cur.getInt( 2 ) == 1, cur.getInt( 3 ) == 1, cur.getInt( 4 ) == 1, cur
					.getInt( 5 ) == 1, cur.getInt( 6 ) == 1, cur.getInt( 7 ) == 1, cur.getInt( 8 ) == 1,
					cur.getInt( 9 ) == 1, cur.getInt( 10 ) == 1, ProductName );
		}

		cur.close();
		db.close();
		return prod;
	}
}

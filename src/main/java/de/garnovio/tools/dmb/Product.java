/*
 * Keeps one shared in-memory list of products read from the SQLite table "google", each with a
 * count of its rows in the "orders" table whose status is below 2. Load must run first, since it
 * creates the shared helper that Save, Find and LoadOrders use, and it loads only once. Find
 * returns a listed product by name or adds and inserts a new one, and Save writes every listed
 * product's fields back by name.
 */
package de.garnovio.tools.dmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Product
{
	public String Name;
	public String RatingCount;
	public String TotalInstalls;
	public String CurrentInstalls;
	public String PercentInstalls;
	public float Stars;
	public String AdmobId;
	
	public int Orders;
	
	/**
	 * GetAll returns this list itself, so changes made by callers change the shared state.
	 */
	private static ArrayList<Product> _Products = new ArrayList<Product>();
	private static Boolean _Loaded = false;
	private static DMBSQliteHelper _DBHelper;
	
	public static synchronized void Load(Context context)
	{
		// Later calls return at once, so rows changed in the database afterwards are not reread.
		if (_Loaded==true) return;
		
		_DBHelper = new DMBSQliteHelper(context);
		SQLiteDatabase db = _DBHelper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM google", null);
		while (cur.moveToNext()==true)
		{
			Product p = new Product();
			
			// Columns are read by position, skipping column 0, so the table must keep name through
			// admobid in columns 1 to 7.
			p.Name = cur.getString(1);
			p.RatingCount = cur.getString(2);
			p.TotalInstalls = cur.getString(3);
			p.CurrentInstalls = cur.getString(4);
			p.PercentInstalls = cur.getString(5);
			p.Stars = cur.getFloat(6);
			p.AdmobId = cur.getString(7);
			_Products.add(p);
		}
		cur.close();
		_DBHelper.close();
		
		// Runs after the loop because it counts orders for each loaded product.
		LoadOrders();
		_Loaded = true;
	}
	
	public static synchronized void Save()
	{
		SQLiteDatabase db = _DBHelper.getWritableDatabase();
		for (Product p : _Products)
		{
			ContentValues cv = new ContentValues();
			cv.put("ratingcount", p.RatingCount);
			cv.put("totalinstalls", p.TotalInstalls);
			cv.put("currentinstalls", p.CurrentInstalls);
			cv.put("percentinstalls", p.PercentInstalls);
			cv.put("stars", p.Stars);
			cv.put("admobid", p.AdmobId);
			// Rows are matched by name, so a product without a row updates nothing.
			db.update("google", cv,"name=?",new String[] { p.Name });
		}
		_DBHelper.close();
	}
	
	public static synchronized Product Find(String Name)
	{
		// An empty name yields null.
		if (Name.equals("") == true) return null;
		for (Product p : _Products)
		{
			// Exact, case-sensitive match; the first equal name wins.
			if (p.Name.equals(Name)) return p;
		}
		// Not known yet: create it and store it in the database
		Product p = new Product();
		p.Name = Name;
		_Products.add(p);
		ContentValues cv = new ContentValues();
		cv.put("name", p.Name);
		cv.put("ratingcount", p.RatingCount);
		cv.put("totalinstalls", p.TotalInstalls);
		cv.put("currentinstalls", p.CurrentInstalls);
		cv.put("percentinstalls", p.PercentInstalls);
		cv.put("stars", p.Stars);
		cv.put("admobid", p.AdmobId);
		// The new row holds the name, stars 0 and null text fields.
		_DBHelper.getWritableDatabase().insert("google", null, cv);
		_DBHelper.close();
		return p;
	}
	
	public static List<Product> GetAll()
	{
		return _Products;
	}
	
	public static String[] GetAllNames()
	{
		String[] ret = new String[_Products.size()];
		for (int i=0; i < _Products.size(); i++)
		{
			Product p = _Products.get(i);
			ret[i] = p.Name;
		}
		return ret;
	}
	
	public static int Count()
	{
		return _Products.size();
	}
	
	public static synchronized void LoadOrders()
	{
		SQLiteDatabase db = _DBHelper.getWritableDatabase();
		
		for (int i=0; i < _Products.size(); i++)
		{
			Product p = _Products.get(i);
			Cursor cur = db.rawQuery("SELECT _id FROM orders WHERE productname=? AND status<2", new String[] { p.Name });
			// Only the row count is kept, so three matching orders give Orders = 3.
			p.Orders = cur.getCount();
			cur.close();
		}
		db.close();	
	}
}

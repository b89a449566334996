/*
 * Keeps events in two places: a SQLite table of (date key, class name, memo) rows and an in-memory
 * sorted map from DayUtil.number keys to DayEvents. loadDataFromDB and sync rebuild the map from
 * every row. addDay and removeDay change the row and the map together, while addDataToDB, count,
 * backup and toXML work on the table or the map as a whole. Each row's type column holds a fully
 * qualified Day subclass name, which is loaded by reflection and built with its no-argument
 * constructor, so such classes need one and keep their names.
 */
package com.velbevan.mcalendarglb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velbevan.mcalendarglb.data.day.Day;
import com.evvevia.util.NotificationCenter;
import com.evvevia.util.Util;

import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

public class EventDBManager extends SQLiteOpenHelper 
{
	/**
	 * Sorted ascending by date key. It is created lazily by getData, the loaders and addDay.
	 */
	SortedMap<Integer, DayEvents> _events;
	private static final int DB_VERSION = 1;
	/**
	 * The unique index on (date, type) lets a date hold one row per Day class, and inserts check
	 * for that row first. The date key is stored as text.
	 */
	private static final String DB_TABLE_NAME = "[event]", DB_CREATE_SQL = 
			"Create Table "+DB_TABLE_NAME+"([date] String, [type] String, [memo] String);"+
			"Create Index i_date on "+DB_TABLE_NAME+"(date);"+
			"Create Index i_type on "+DB_TABLE_NAME+"(type);"+
			"Create Unique Index i_date_type on "+DB_TABLE_NAME+"(date,type);";
	Context _context;
	
	public EventDBManager(Context context, String path) 
	{	
		super(context, path, null, DB_VERSION);
		_context = context;
		// The observer names its callback by string, so notificationPasswordChange must keep that
		// name and signature.
		NotificationCenter.instance().addObserver("NotificationPasswordChange", this, "notificationPasswordChange");		
	}

	@Override
	public void finalize()
	{
		NotificationCenter.instance().removeObserver(this);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// split drops the trailing empty piece, so exactly the four statements run.
		for (String sql : DB_CREATE_SQL.split(";")) db.execSQL(sql);
		onPasswordChanged("");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	public SortedMap<Integer, DayEvents > getData()
	{
		if (_events == null)
		{
			_events = new TreeMap<Integer, DayEvents>();
		}
		return _events;
	}
	
	public void onPasswordChanged(String password)
	{
		
	}
	public void notificationPasswordChange(Object userInfo)
	{
	}

	/**
	 * Reads every row in date order, passing date, type and memo through Util.decodeString2 with
	 * CalendarAdapter's encryptKey.
	 */
	public void loadDataFromDB()
	{
		try
		{
			Cursor pCursor = getReadableDatabase().query(DB_TABLE_NAME, null, null, null, null, null, "[date] asc");
			if (_events == null)
			{
				_events = new TreeMap<Integer, DayEvents>();
			}
			_events.clear();
			String date, type, memo, pwd=CalendarAdapter.instance().encryptKey;
			while (pCursor.moveToNext())
			{
				date = Util.decodeString2(pCursor.getString(0), pwd);
				type = Util.decodeString2(pCursor.getString(1), pwd);
				memo = Util.decodeString2(pCursor.getString(2), pwd);
				// rows that cannot be decoded are accepted as plain text if the date column is numeric
				if (date == null || type == null)
				{
					// A row whose date or type decodes to null is kept only if its raw date parses
					// as an integer, and it is then read unchanged; other such rows are skipped.
					try
					{
						Integer.parseInt(pCursor.getString(0));
						date = pCursor.getString(0);
						type = pCursor.getString(1);
						memo = pCursor.getString(2);
					}
					catch(Exception e)
					{
						continue;
					}										
				}
				
				try
				{
					// A row whose date isn't numeric, or whose class can't be loaded or built, is
					// logged and skipped, and the rest still load. Duplicate classes on a date
					// collapse to one through addEvent.
					int n = Integer.parseInt(date);
					Class<?> dayClass = Class.forName(type);
					Day ce = (Day)dayClass.newInstance();
					ce.memo = memo;
					if (date.length() > 0)
					{
						DayEvents ces = _events.get(n);
						if (ces == null)
						{
							ces = new DayEvents();
						}
						
						ces.addEvent(ce);
						_events.put(n, ces);
					}
				}catch(Exception e){e.printStackTrace();}
			}
			pCursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the given map into the table in one transaction, skipping each date and class pair
	 * already stored. A failure on one event only skips that event. Values are written as given,
	 * and the memo may be null.
	 */
	public void addDataToDB(SortedMap<Integer, DayEvents> events_)
	{
		if (events_ == null || events_.size() == 0) return;
		
		try
		{
			getWritableDatabase().beginTransaction();
			
			if (events_ != null)
			{		
				ContentValues values = new ContentValues();
				try
				{
					for (Integer key : events_.keySet())
					{
						DayEvents events = events_.get(key);
						
						if (events == null)
							continue;
						
						for (int i=0; i<events.size(); i++)
						{
							try
							{
								Day d = events.get(i);
								String name = d.getClass().getName();
								String sql = "Select count(*) From "+DB_TABLE_NAME+" Where [date]="+"'"+key.toString()+"'"+" And [type]='"+name+"';" ;							
								Cursor c = getReadableDatabase().rawQuery(sql, null);
								if (c.moveToNext() && c.getInt(0) > 0)
								{
									c.close();
									continue;
								}
								c.close();
								
								// The same ContentValues is reused, and every key is overwritten
								// on each pass, so nothing carries over from the previous event.
								values.put("date", key.toString());
								values.put("type", d.getClass().getName());
								values.put("memo", d.memo);
								getWritableDatabase().insert(DB_TABLE_NAME, null, values);									
							}
							catch(Exception e)
							{
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			getWritableDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			getWritableDatabase().endTransaction();
		}
	}
	
	/**
	 * Returns false when the date and class row already exists or any step fails, and true only
	 * when SQLite reports a new row id.
	 */
	private boolean insert(String date, Day day, String memo)
	{
		try
		{	
			String encryptKey = CalendarAdapter.instance().encryptKey;
			String name = day.getClass().getName();
			String sql = "Select count(*) From "+DB_TABLE_NAME+" Where [date]="+"'"+date+"'"+" And [type]='"+name+"';" ;							
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			if (c.moveToNext() && c.getInt(0) > 0)
			{
				c.close();
				return false;
			}
			c.close();
				
			ContentValues values = new ContentValues();
			values.put("date", date);
			values.put("type", name);
			values.put("memo", memo);			
			
			return getWritableDatabase().insert(DB_TABLE_NAME, null, values) != -1;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	private void remove(String date, String type)
	{
		String code = "Delete From "+DB_TABLE_NAME+" Where [date]='"+date+"' And [type]='"+type+"';";
		try
		{
			getWritableDatabase().execSQL(code);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Mutates the caller's date to 01:00 before taking its key. The map changes only after the row
	 * is stored, so a refused duplicate leaves memory unchanged and returns false. A null memo is
	 * stored as an empty string.
	 */
	public boolean addDay(Calendar date, Day day)
	{
		DayUtil.nomalize(date);
		if (_events == null)
		{
			_events = new TreeMap<Integer, DayEvents>();
		}
		int i;
		String key = Integer.toString(DayUtil.number(date));
		if (key.length() > 0)	
		{
			i = Integer.parseInt(key);
			if (insert(key, day, day.memo != null ? day.memo:"") == true)
			{
				DayEvents ces = _events.get(i);
				if (ces == null)
				{
					ces = new DayEvents();
				}
				ces.addEvent(day);
				_events.put(i, ces);
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Expects _events to exist already. The row is deleted only when the map has an entry for the
	 * date, and the result is true even if nothing matched. A date left empty is dropped from the
	 * map.
	 */
	public boolean removeDay(Calendar date, Class<?> dayClass)
	{

		DayUtil.nomalize(date);
		int i;
		String key = Integer.toString(DayUtil.number(date));
		if (key.length() > 0)	
		{
			i = Integer.parseInt(key);
			DayEvents ces = _events.get(i);
			if (ces != null)
			{
				ces.removeEvent(dayClass);
				remove(key, dayClass.getName());
				if (ces.size() == 0)
				{
					_events.remove(i);
				}
			}			
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Empties the table and then the map; the map must already exist.
	 */
	public void removeAll()
	{
		String code = "Delete From "+DB_TABLE_NAME+";";
		try
		{
			getWritableDatabase().execSQL(code);
			_events.clear();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the map like loadDataFromDB, but reads every column as stored, without decoding and
	 * without the numeric fallback.
	 */
	public void sync()
	{
		
		try
		{
			Cursor pCursor = getReadableDatabase().query(DB_TABLE_NAME, null, null, null, null, null, "[date] asc");
			if (_events == null)
			{
				_events = new TreeMap<Integer, DayEvents>();
			}
			_events.clear();
			String date, type, memo, pwd=CalendarAdapter.instance().encryptKey;
			while (pCursor.moveToNext())
			{
				date = pCursor.getString(0);
				type = pCursor.getString(1);
				memo = pCursor.getString(2);
				
				try
				{
					int n = Integer.parseInt(date);
					Class<?> dayClass = Class.forName(type);
					Day ce = (Day)dayClass.newInstance();	
					ce.memo = memo;
					if (date.length() > 0)
					{
						DayEvents ces = _events.get(n);
						if (ces == null)
						{
							ces = new DayEvents();
						}
						
						ces.addEvent(ce);
						_events.put(n, ces);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
			pCursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Copies the database file to the same path with ".backup" appended, only when the map holds
	 * at least one date. Errors are logged.
	 */
	public void backup()
	{
		try {
			if (_events.size() > 0) {
				String srcPath = getReadableDatabase().getPath();
				String targetPath = srcPath + ".backup";
				Util.copyFile(_context, srcPath, targetPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts all rows when dayClass is null, otherwise the rows with that class's full name. Any
	 * error yields 0.
	 */
	public int count(Class<?> dayClass)
	{
		try
		{
			int ret = 0;
			if (dayClass == null)
			{
				String sql = "Select count(*) From "+DB_TABLE_NAME+";";
				Cursor c = getReadableDatabase().rawQuery(sql, null);
				if (c.moveToNext())
				{
					ret = c.getInt(0);
				}
				c.close();				
			}
			else
			{
				String sql = "Select count(*) From "+DB_TABLE_NAME+" Where [type]='"+dayClass.getName()+"';";
				Cursor c = getReadableDatabase().rawQuery(sql, null);
				if (c.moveToNext())
				{
					ret = c.getInt(0);
				}
				c.close();
			}
			
			return ret;
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}
	
	/**
	 * Builds a text export of every row in date order, one event element per row, with the date in
	 * the long localized format.
	 */
	public String toXML()
	{
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<event_list>\r\n\r\n");
		Cursor pCursor = getReadableDatabase().query(DB_TABLE_NAME, null, null, null, null, null, "date asc");
		String date, type, memo, pwd=CalendarAdapter.instance().encryptKey;		
		while (pCursor.moveToNext())
		{
			date = pCursor.getString(0);
			type = pCursor.getString(1);
			memo = pCursor.getString(2);
			
			try
			{
				Class<?> cls = Class.forName(type);
				Day day  = (Day)cls.newInstance();
				String typeString = type;
				// The label is the part of the class name after the last dot, unless the Day's
				// string() is non-empty.
				String[] toks = type.split("\\.");
				if (toks.length > 0)
				{
					typeString = toks[toks.length-1];
				}
				if (day.string().length() != 0)
					typeString = day.string();
				
				// The date is shown in the long localized format, and the memo element is left out
				// when the memo is empty. The memo's markup characters are escaped.
				sbResult.append(String.format("<event><date>%s</date><type>%s</type>%s</event>\r\n", DayUtil.toString(DayUtil.dateWithNumber(Integer.parseInt(date))), typeString, memo != null && memo.length() > 0 ? "<memo>"+TextUtils.htmlEncode(memo)+"</memo>":""));
			}
			catch(Exception e)
			{
			}
		}
		pCursor.close();

		sbResult.append("\r\n\r\n</event_list>");		
	
		return sbResult.toString();
	}
}

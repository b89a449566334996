/*
 * Keeps an in-memory list of DaySection ranges mirrored in a SQLite table with integer begin_day
 * and end_day columns. sync() reloads the list from the table, and addMensDay, removeMensDay,
 * remove(int) and removeAll change the list together with the matching rows. Rows are matched by
 * their begin_day value, so updates and deletes key on that column. The list is kept sorted by
 * begin day, and addMensDay's scans walk it in that order. count() and toXML() read the table
 * directly, and backup() copies the database file.
 */
package com.velbevan.mcalendarglb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvevia.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class PeriodDBManager extends SQLiteOpenHelper {

	Context _context;
	/**
	 * Cached sections, ordered by beginDay through sortDaySection; filled by sync() and edited by
	 * the add/remove methods.
	 */
	ArrayList<DaySection> _arrPeriod;
	
	private static final int DB_VERSION = 1;
	
	
	
	private static final String DB_TABLE_NAME = "[period]";
	/**
	 * Statements are joined with ';' because execSQL runs one statement at a time; onCreate splits
	 * them apart again.
	 */
	private static final String DB_CREATE_SQL = "Create Table [period](begin_day int, end_day int);" +
			"Create Index i_begin_day on [period](begin_day);" +
			"Create Index i_end_day on [period](end_day);";
	
	
	
	
	public PeriodDBManager(Context context, String dbName){
		super(context, dbName, null, DB_VERSION);
		
		_context = context;
		_arrPeriod = new ArrayList<DaySection>();
	}
	
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// String.split drops the trailing empty piece after the last ';', so exactly three
			// statements run: the table and its two indexes.
			for (String sql : DB_CREATE_SQL.split(";")) db.execSQL(sql);
		}catch(SQLException e){
			e.printStackTrace();
		}				
	}

	/**
	 * No upgrade steps are defined; with DB_VERSION at 1 the schema is only ever built by
	 * onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	
	
	public ArrayList<DaySection> getList(){
		if(_arrPeriod == null){
			_arrPeriod = new ArrayList<DaySection>();
		}
		return _arrPeriod;
	}
	
	
	
	/**
	 * Returns true only when db.insert gives a row id other than -1; any exception also yields
	 * false.
	 */
	private boolean insert(DaySection ds){
		boolean ret = false;
		try {
			ContentValues values = new ContentValues();
			values.put("begin_day", DayUtil.number(ds.beginDay));
			values.put("end_day", DayUtil.number(ds.endDay));		
			
			SQLiteDatabase db = getWritableDatabase();
			if(db.insert(DB_TABLE_NAME, null, values) != -1)
				ret = true;
		}catch(Exception e){
			
		}
		return ret;
	}
	
	
	/**
	 * orgBeginDay is the key of the stored row, because ds.beginDay may already hold the new
	 * value; every row with that old begin_day gets both columns rewritten.
	 */
	private void modify(Calendar orgBeginDay, DaySection ds){
		try {
			String sql = "Update " + DB_TABLE_NAME +
					" Set begin_day=" + DayUtil.number(ds.beginDay) +
					", end_day=" + DayUtil.number(ds.endDay) +
					" Where begin_day=" + DayUtil.number(orgBeginDay) + ";";
			
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	
	private void remove(DaySection ds){
		try {			
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("Delete From " + DB_TABLE_NAME +
					" Where begin_day=" + DayUtil.number(ds.beginDay) + ";");
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * For a begin day, either moves the begin of an existing section or inserts a new section; for
	 * an end day, only moves the end of an existing section, returning false if none qualifies.
	 * nDuration below 1, such as 0 or -3, is replaced by CalendarAdapter.DEFAULT_MENS_DURATION.
	 */
	public boolean addMensDay(Calendar day, boolean bBeginDay, int nDuration){
		DaySection ds;
		DaySection ds2;
		
		DayUtil.nomalize(day);
		
		if(nDuration < 1) nDuration = CalendarAdapter.DEFAULT_MENS_DURATION;
		if(_arrPeriod == null) _arrPeriod = new ArrayList<DaySection>();
		
		if(bBeginDay){
			// Finds the first section, in begin order, that begins after DayUtil.nextDay(day,
			// nDuration).
			int nFoundIdx = -1;
			for(int i=0; i<_arrPeriod.size(); i++){
				ds = _arrPeriod.get(i);
				if(DayUtil.compare(ds.beginDay, DayUtil.nextDay(day, nDuration)) > 0){
					nFoundIdx = i;
					break;
				}
			}
			
			boolean bLongTermSinceDay = false;
			if(nFoundIdx >= 0){ // find
				ds = _arrPeriod.get(nFoundIdx);
				// When such a later section has a positive DayUtil.dayLength gap, the new day
				// stands apart from it, so the merge scan is skipped and a new section is
				// inserted.
				if(DayUtil.dayLength(DayUtil.nextDay(day, nDuration), ds.beginDay) > 0) bLongTermSinceDay = true;
			}
			
			
			if(!bLongTermSinceDay){
				for(int i=0; i<_arrPeriod.size(); i++){
					ds = _arrPeriod.get(i);
					// The first section that begins after day or contains it has its begin moved
					// to day.
					if(DayUtil.compare(ds.beginDay, day) > 0 ||
							ds.isContain(day)) {
						// Clone before overwriting so modify can still find the row under its
						// stored begin_day.
						Calendar orgBeginDay = (Calendar)ds.beginDay.clone();
						ds.beginDay = day;
						modify(orgBeginDay, ds);
						return true;
					}
				}
			}
		}else{		
			// Scans from the last section back, so the latest section that ends before day or
			// contains it gets its end moved to day.
			for(int i=_arrPeriod.size()-1; i>=0; i--){
				ds = _arrPeriod.get(i);
				if(DayUtil.compare( ds.endDay, day) < 0 ||
						ds.isContain(day)){
					Calendar orgBeginDay = (Calendar)ds.beginDay.clone();
					ds.endDay = day;
					modify(orgBeginDay, ds);
					return true;
				}
			}
		}		
		
		// Only begin days reach an insert; the end comes from DayUtil.nextDay(day, nDuration - 1).
		// The list is only changed when the database insert succeeds.
		ds2 = new DaySection();
		if(bBeginDay){
			ds2.beginDay = day;
			ds2.endDay = DayUtil.nextDay(day, nDuration - 1);
			if(insert(ds2)){
				_arrPeriod.add(ds2);
				sortDaySection();
				return true;
			}
		}

		return false;		
	}

	
	/**
	 * Removes only the first section whose begin (or end, when bBeginDay is false) equals day,
	 * first from the list and then its row by begin_day.
	 */
	public boolean removeMensDay(Calendar day, boolean bBeginDay){
		DaySection ds;
		DayUtil.nomalize(day);
		for(int i=0; i<_arrPeriod.size(); i++){
			ds = _arrPeriod.get(i);
			if(bBeginDay && DayUtil.compare(ds.beginDay, day) == 0){
				_arrPeriod.remove(i);
				remove(ds);
				return true;
			}
			else if(!bBeginDay && DayUtil.compare(ds.endDay, day) == 0){
				_arrPeriod.remove(i);
				remove(ds);
				return true;
			}				
		}		
		return false;		
	}
	
	
	/**
	 * Any failure, including an out-of-range index, is caught and printed; a bad index leaves the
	 * list unchanged.
	 */
	public void remove(int nIdx){
		try {
			DaySection ds = _arrPeriod.get(nIdx);
			_arrPeriod.remove(nIdx);
			remove(ds);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void removeAll(){
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("Delete From " + DB_TABLE_NAME + ";");
			// Cleared only after the delete succeeds, so if execSQL throws the list still matches
			// the table.
			_arrPeriod.clear();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	
	
	private void sortDaySection(){
		Collections.sort(_arrPeriod, new Comparator<DaySection>() {			
			@Override
			public int compare(DaySection ds1, DaySection ds2) {			
				return DayUtil.compare(ds1.beginDay, ds2.beginDay);
			}
		});			
	}
	
	
	
	
	public void sync(){
		try {
			if(_arrPeriod == null) _arrPeriod = new ArrayList<DaySection>();
			
			_arrPeriod.clear();
			
			SQLiteDatabase db = getReadableDatabase();
			// Columns are read by index 0 and 1 below, which depends on the table's column order:
			// begin_day, then end_day.
			Cursor cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, "begin_day asc");
			while(cursor.moveToNext()){
				int begin_day = cursor.getInt(0);
				int end_day = cursor.getInt(1);
				
				DaySection ds = new DaySection();
				ds.beginDay = DayUtil.dateWithNumber(begin_day);
				ds.endDay = DayUtil.dateWithNumber(end_day);
				_arrPeriod.add(ds);
			}
			cursor.close();

			// Sorts again with DayUtil.compare so the list order matches the comparator used
			// everywhere else.
			sortDaySection();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	

	
	
	/**
	 * Copies only when the in-memory list is non-empty, so an unsynced list skips the copy; the
	 * target is the database path plus ".backup", and errors are ignored.
	 */
	public void backup(){
		try {
			if(_arrPeriod.size() > 0){
				String path = getReadableDatabase().getPath();
				Util.copyFile(_context, path, path + ".backup");
			}	
		}catch(Exception e){
			
		}
	}
	
	
	
	/**
	 * Counts rows in the table, not the cached list; any error gives 0.
	 */
	public int count(){
		int ret = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("Select count(*) From " + DB_TABLE_NAME + ";", null);
			while(cursor.moveToNext()){
				ret = cursor.getInt(0);
			}
			cursor.close();
		}catch(Exception e){
			ret = 0;
		}
		return ret;
	}
	
	
	
	/**
	 * Builds the XML from table rows in begin order, each date written through DayUtil.toString;
	 * any error returns an empty string.
	 */
	public String toXML(){
		String ret = "";
		
		try {
			int begin_day, end_day;
			String begin_str, end_str;
			StringBuffer sb = new StringBuffer();
			
			sb.append("<menstruation_list>\r\n\r\n");
		
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, "begin_day asc");
			while(cursor.moveToNext()){
				begin_day = cursor.getInt(0);
				end_day = cursor.getInt(1);
			
				begin_str = DayUtil.toString(DayUtil.dateWithNumber(begin_day));
				end_str = DayUtil.toString(DayUtil.dateWithNumber(end_day));
				
				sb.append(String.format("<menstruation><begin>%s</begin><end>%s</end></menstruation>\r\n", begin_str, end_str));
			}
			cursor.close();
		
			sb.append("\r\n\r\n</menstruation_list>");
			ret = sb.toString();
		}catch(Exception e){
				
		}
		
		return ret;
	}
	
}

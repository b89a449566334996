/*
 * Lazily created singleton that applies and persists the UI language and loads resources through
 * the context from CalendarAdapter.instance(). On creation it records the system language;
 * loadLocale then reads the saved choice from the CommonPrefs shared preferences and hands it to
 * changeLang. changeLang updates the default locale and resource configuration, posts
 * NotificationLocaleChanged and saves the choice.
 */
package com.velbevan.mcalendarglb.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Locale;

public class ResTable {
	private static ResTable _instance = null;
	private static final String _pref_comm_name = "CommonPrefs";
	private static final String _lang_pref = "Language";
	
	private String _cur_lang;
	private String _system_lang;
	private StringTable _stringTable;
	ArrayList<String> _lang_names;
	
	class SupportLangItem {
		public String lang;
		public String langDisplay;
	}
	
	private ResTable() {
	}
	
	private void _init() {
		_stringTable = new StringTable();
		// Setting _cur_lang to the system language first means that, with no saved choice,
		// loadLocale finds that language already current, so nothing is posted or saved.
		_cur_lang = _system_lang = Locale.getDefault().getLanguage();
		_lang_names = new ArrayList<String>();
		// Index order matters: getLangName(0) is en and 1 is ko.
		_lang_names.add("en");_lang_names.add("ko");
		
		loadLocale();
	}
	
	public static ResTable instance() {
		if( _instance == null ) { 
			_instance = new ResTable();
			_instance._init();
		}
		return _instance;
	}

	public Bitmap getImageBitmap(int resId) {		
		Bitmap img = null;
		try {
			Context c = CalendarAdapter.instance().getContext();
			// Returns null when decoding throws; the stack trace is printed and the error is not
			// rethrown.
			img = BitmapFactory.decodeResource(c.getResources(), resId);
		} catch(Exception ex) {			
			ex.printStackTrace();
		}
		return img;
	}
	
	public String getLocalizedString(int resId) {
		String strUI = "";
		try {
			Context context = CalendarAdapter.instance().getContext();
			strUI = context.getResources().getString(resId);
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return strUI;
	}
	
	public void changeLang(String lang) {
		// lang must be non-null, and an empty string leaves the locale untouched.
		if( lang.equalsIgnoreCase("") )
			return ;
		
		if( _cur_lang == null || !_cur_lang.equalsIgnoreCase(lang) ) {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			
			Context context = CalendarAdapter.instance().getContext();
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			
			NotificationCenter.instance().post("NotificationLocaleChanged", null);
			// _cur_lang changes only inside saveLocale, which runs after the notification is
			// posted.
			saveLocale(lang);
		}
	}
	
	public void saveLocale(String lang) {
		Context context = CalendarAdapter.instance().getContext();
		SharedPreferences settings = context.getSharedPreferences(_pref_comm_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(_lang_pref, lang);
		// commit writes synchronously; its success result is ignored and _cur_lang is updated
		// regardless.
		editor.commit();
		_cur_lang = lang;
	}
	
	public void loadLocale() {
		Context context = CalendarAdapter.instance().getContext();
		SharedPreferences settings = context.getSharedPreferences(_pref_comm_name, Context.MODE_PRIVATE);
		String lang = settings.getString(_lang_pref, "");
		// With no stored value, it falls back to the language captured at init.
		if( lang.length() == 0 ) {
			lang = _system_lang;
		}
		changeLang(lang);
	}
	
	public String getLang() {
		return _cur_lang;
	}
	
	public int getSupportedLangCount() {
		return _lang_names.size();
	}
	
	public String getLangName(int index) {
		String name = "";
		try {
			// An out-of-range index is swallowed and yields an empty string.
			name = _lang_names.get(index);
		}
		catch(Exception e) { }		
		return name;
	}
	
	public int getLangIndex(String lang) {
		for(int i = 0; i < _lang_names.size(); i++) {
			if( _lang_names.get(i).equalsIgnoreCase(lang) )
				return i;
		}
		// Returns -1 when lang is not in the list; a null lang also gives -1, since
		// equalsIgnoreCase(null) is false.
		return -1;
	}
	
	public String getSystemLang() {
		return _system_lang;
	}
}

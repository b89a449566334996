/*
 * Keeps a menstrual-cycle calendar. Period sections come from a PeriodDBManager and user day
 * events from an EventDBManager. makeDayEvents expands both into _internalEvents, an ordered map
 * from DayUtil.number day keys to lists of Day markers. dayEventsForDate combines those stored
 * markers with predictions computed on demand, which repeat the last period and fertile window
 * every cycle length. Most edits rebuild the map through makeDayEvents. Most methods dereference
 * _periodsData and _eventData, which only load creates. Settings are clamped by checkSetting and
 * cached by reloadSetting. The class also handles backup, restore and XML export.
 */
package com.velbevan.mcalendarglb.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.velbevan.mcalendarglb.R;
import com.velbevan.mcalendarglb.data.day.AvailableBeginDay;
import com.velbevan.mcalendarglb.data.day.AvailableDay;
import com.velbevan.mcalendarglb.data.day.AvailableEndDay;
import com.velbevan.mcalendarglb.data.day.Day;
import com.velbevan.mcalendarglb.data.day.LoveDay;
import com.velbevan.mcalendarglb.data.day.MemoDay;
import com.velbevan.mcalendarglb.data.day.MensBeginDay;
import com.velbevan.mcalendarglb.data.day.MensDay;
import com.velbevan.mcalendarglb.data.day.MensEndDay;
import com.velbevan.mcalendarglb.data.day.MensPredictionDay;
import com.velbevan.mcalendarglb.data.day.OvulationDay;
import com.velbevan.mcalendarglb.data.day.PillDay;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.evvevia.util.NotificationCenter;
import com.evvevia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CalendarAdapter {
	/**
	 * Fallback values that checkSetting writes back when a stored cycle length or duration falls
	 * outside the SETTING_ ranges below.
	 */
	public static final int DEFAULT_MENS_PERIOD = 28;
	public static final int DEFAULT_MENS_DURATION = 4;
	public static final int MAX_MENS_PERIOD = 120;

	public static final int SETTING_MENS_PERIOD_BEGIN = 1;
	public static final int SETTING_MENS_PERIOD_END = 120;
	public static final int SETTING_MENS_DURATION_BEGIN = 1;
	public static final int SETTING_MENS_DURATION_END = 15;

	/**
	 * Day offsets used by makeOtherDay. Ovulation falls 14 days before the next period begins. The
	 * fertile window runs from 3 days before ovulation to 2 days after, which is six days in all.
	 */
	public static final int CONSTANT_OVULATION = -14;
	public static final int CONSTANT_AVAILABLE_PREV = -3;
	public static final int CONSTANT_AVAILABLE_NEXT = 2;

	public Context getContext() { return _context; }

	/**
	 * Overlay images decoded from assets in init; each stays null if its asset cannot be opened or
	 * decoded.
	 */
	public Bitmap imageMens;
	public Bitmap imageMensNext;
	public Bitmap imageAvailable;
	public Bitmap imageAvailableBegin;
	public Bitmap imageAvailableEnd;
	public Bitmap imageLove;
	public Bitmap imagePill;
	public Bitmap imageMemo;
	public Bitmap imageOvulation;

	/**
	 * Read from the "security_password" setting in init, and read again when a password-change
	 * notification arrives.
	 */
	public String encryptKey;

	/**
	 * Shared instance made by the no-argument constructor, so it has no context and no images
	 * until setContext runs init.
	 */
	private static CalendarAdapter _adapter = new CalendarAdapter();

	/**
	 * Cached copies of settings. The averaging term is held in days, taken from the lookup table
	 * in reloadSetting rather than the stored index.
	 */
	int _setting_mens_period;
	int _setting_mens_term_for_average;
	int _setting_mens_duration;

	/**
	 * Rebuilt from scratch by makeDayEvents; the TreeMap keeps day keys in ascending order.
	 */
	SortedMap<Integer, ArrayList<Day>> _internalEvents;

	PeriodDBManager _periodsData;
	EventDBManager _eventData;

	Context _context;
	/**
	 * Start of the fertile window of the last period section, set by makeOtherDay. It anchors the
	 * repeating fertile predictions in dayEventsForDate and stays null when there are no sections.
	 */
	Calendar _lastAvailableBegin;

	/**
	 * Loads lazily on first use. Any exception thrown by load or getList leaves the result null.
	 */
	public ArrayList<DaySection> getPeriods() {
		ArrayList<DaySection> result = null;
		try {
			if (_periodsData == null)
				load();
			result = _periodsData.getList();
		} catch(Exception e){}
		return result;
	}

	/**
	 * Stores the three alarm messages, localized through ResTable, under setting keys so that
	 * later reads get the current language.
	 */
	public void localeChanged() {
		ResTable res = ResTable.instance();
		
		res.getLocalizedString(R.string.mens_alarm_message_1);

		SettingUtil.setString(_context, "mens_alarm_message_1", res.getLocalizedString(R.string.mens_alarm_message_1));
		SettingUtil.setString(_context, "mens_alarm_message_2", res.getLocalizedString(R.string.mens_alarm_message_2));
		SettingUtil.setString(_context, "mens_alarm_message_3", res.getLocalizedString(R.string.mens_alarm_message_3));
	}

	/**
	 * Clamps each stored setting into its allowed range and writes the default back when it is out
	 * of range. For example, a stored period of 0 or 200 becomes 28 and is saved.
	 */
	public void checkSetting(){
		if(_context != null){

			long val = SettingUtil.getLong(_context, "mens_period");
			if (val < SETTING_MENS_PERIOD_BEGIN || val > SETTING_MENS_PERIOD_END){
				val = DEFAULT_MENS_PERIOD;
				SettingUtil.setLong(_context, "mens_period", val);
			}
			val = SettingUtil.getLong(_context, "mens_duration");
			if (val < SETTING_MENS_DURATION_BEGIN || val > SETTING_MENS_DURATION_END){
				val = DEFAULT_MENS_DURATION;
				SettingUtil.setLong(_context, "mens_duration", val);
			}



			// Alarm time index must lie in 0..4 (default 0), and the alarm hour in 0..23 (default
			// 9).
			val = SettingUtil.getLong(_context, "mens_alarm_time");
			if (val < 0 || val > 4){
				val = 0;
				SettingUtil.setLong(_context, "mens_alarm_time", val);
			}
			val = SettingUtil.getLong(_context, "mens_alarm_time_hour");
			if (val < 0 || val > 23){
				val = 9;
				SettingUtil.setLong(_context, "mens_alarm_time_hour", val);
			}


			val = SettingUtil.getLong(_context, "mens_alarm_message_index");
			if (val < 0 || val > 4){
				val = 1;
				SettingUtil.setLong(_context, "mens_alarm_message_index", val);
			}

			// Index 0 reads the custom message. If that text is null or empty, the index falls
			// back to 1 and is saved.
			if(val == 0){
				String msg = SettingUtil.getString(_context, "mens_alarm_message_custom");
				if(msg == null || msg.length() == 0){
					val = 1;
					SettingUtil.setLong(_context, "mens_alarm_message_index", val);
				}
			}


			// Range 0..5 matches the six entries of the day table in reloadSetting, so the lookup
			// there stays in bounds.
			val = SettingUtil.getLong(_context, "mens_term_for_average", 1);
			if (val < 0 || val > 5){
				val = 1;
				SettingUtil.setLong(_context, "mens_term_for_average", val);
			}
	
			localeChanged();
		}
	}

	/**
	 * Clamps settings first, then caches them. Events are rebuilt only once data is loaded,
	 * because makeDayEvents reads _periodsData.
	 */
	public void reloadSetting(){
		if(_context != null){
			checkSetting();
			
			
			_setting_mens_period = (int)SettingUtil.getLong(_context, "mens_period", DEFAULT_MENS_PERIOD);
			
			int average_idx = (int)SettingUtil.getLong(_context, "mens_term_for_average", 1);
			// Averaging window in days for each stored index. Index 1 gives 93 days, and index 0
			// gives 0, which turns averaging off in nextMensPredictionDay.
			int[] avg = new int[]{0, 93, 186, 279, 365, 730};
			_setting_mens_term_for_average = avg[ average_idx ];
			
			_setting_mens_duration = (int)SettingUtil.getLong(_context, "mens_duration", DEFAULT_MENS_DURATION);

			if (_periodsData != null) makeDayEvents();
		}
	}

	public static CalendarAdapter instance()
	{
		return _adapter;
	}

	/**
	 * Leaves _context null and does not run init, so loadBitmap and the settings methods cannot be
	 * used until setContext.
	 */
	public CalendarAdapter()
	{
		_internalEvents = new TreeMap<Integer, ArrayList<Day>>();
	}

	public CalendarAdapter(Context ctx)
	{
		_context = ctx;
		_internalEvents = new TreeMap<Integer, ArrayList<Day>>();
		init();
	}

	/**
	 * Reads the key, loads the overlays and registers for notifications, then reloads settings.
	 * The observer is given method names as strings that match notificationPasswordChange and
	 * notificationLocaleChanged below.
	 */
	private void init() {
		encryptKey = SettingUtil.getString(_context, "security_password", "");

		imageMens = loadBitmap("overlay_mens.png");
		imageMensNext = loadBitmap("overlay_mens_next.png");
		imageAvailable = loadBitmap("overlay_available.png");
		imageAvailableBegin = loadBitmap("overlay_available_begin.png");
		imageAvailableEnd = loadBitmap("overlay_available_end.png");
		imageOvulation = loadBitmap("overlay_ovulation.png");
		imageLove = loadBitmap("overlay_love.png");
		imagePill = loadBitmap("overlay_pill.png");
		imageMemo = loadBitmap("overlay_memo.png");

		NotificationCenter.instance().addObserver("NotificationPasswordChange", this,
				"notificationPasswordChange");
		NotificationCenter.instance().addObserver("NotificationLocaleChanged", this,
				"notificationLocaleChanged");
		reloadSetting();
	}

	public void notificationPasswordChange(Object userObject){
		encryptKey = SettingUtil.getString(_context, "security_password");
		this.save();
	}

	/**
	 * Opens the asset at the given path and decodes it. Any failure yields null. Requires _context
	 * to be set.
	 */
	public Bitmap loadBitmap(String url){
		Bitmap bmp = null;
		AssetManager assets = _context.getResources().getAssets();
		try {
			InputStream image = assets.open(url);
			bmp = BitmapFactory.decodeStream(image);
			image.close();
		}catch(Exception e){}

		return bmp;
	}

	public void setContext(Context context) {
		_context = context;
		init();
	}

	/**
	 * Gap in days between the last two period begins, or the period setting when there are fewer
	 * than two sections. For example, begins on Mar 1 and Mar 29 give 28.
	 */
	private int lastPeriod(){
		int lperiod = 0;

		int plen = _periodsData.getList().size();
		if (plen <= 1){
			lperiod = _setting_mens_period;
		}
		else{
			DaySection lastPeriod0 = _periodsData.getList().get(plen-2);
			DaySection lastPeriod = _periodsData.getList().get(plen-1);
			lperiod = DayUtil.dayLength(lastPeriod0.beginDay, lastPeriod.beginDay);
		}

		return lperiod;
	}

	/**
	 * Adds event only when day lands on a repeat of the range beginDay..endDay shifted by a whole
	 * multiple of plen. Without endDay the range is just beginDay. Nothing is added if arrEvents
	 * already holds that class, or if day comes before beginDay. For example, with begin 100, end
	 * 103 and plen 28, day 130 gives diff 30; 30 % 28 = 2, so n is 102, which lies inside the
	 * range and the event is added.
	 */
	private void addPredictionDay(Calendar day, Calendar beginDay,
			Calendar endDay, Day event, int plen, ArrayList<Day> arrEvents){
		if (beginDay != null && findMember(day, event.getClass(), arrEvents) == false){
			// Whole local days since the epoch by integer division of the millisecond value moved
			// by the zone and daylight offsets. 24*3600*1000 is 86,400,000, which still fits in an int.
			long day0 = (day.getTimeInMillis()+day.get(Calendar.ZONE_OFFSET)+day.get(Calendar.DST_OFFSET))/(24*3600*1000);
			long begin  = (beginDay.getTimeInMillis()+beginDay.get(Calendar.ZONE_OFFSET)+beginDay.get(Calendar.DST_OFFSET))/(24*3600*1000);
			long end = 0;
			if (endDay != null) end = (endDay.getTimeInMillis()+endDay.get(Calendar.ZONE_OFFSET)+endDay.get(Calendar.DST_OFFSET))/(24*3600*1000);
			// The first occurrence itself is excluded, so only later repeats are predicted.
			if (!((endDay != null && begin <= day0 && day0 <= end) || (begin == day0))){
				long diff = day0 - begin;
				if (diff >= 0){
					long n = diff % plen + begin;
					if (endDay == null){
						if (begin == n) arrEvents.add(event);
					}
					else if (begin <= n && n <= end){
						arrEvents.add(event);
					}
				}
			}
		}
	}

	/**
	 * Returns the first stored begin after today. With none, it returns the last begin advanced by
	 * whole cycles until it passes today. Each out-array is written only when its first element is
	 * already non-null, so callers must seed it. The seed in averagePeriodR is replaced by the
	 * setting or by the average.
	 */
	public Calendar nextMensPredictionDay(Integer[] averagePeriodR, Long[] firstR, Long[] lastR){
		int period = _setting_mens_period;

		if (period <= 0) period = DEFAULT_MENS_PERIOD;
		if (averagePeriodR != null && averagePeriodR[0] != null) averagePeriodR[0] = period;

		ArrayList<DaySection> periods = _periodsData.getList();
		if (periods == null || periods.size() == 0) return null;

		GregorianCalendar today = new GregorianCalendar();
		DayUtil.nomalize(today);
		long tval = today.getTimeInMillis();

		// Averaging window in days; 0 skips averaging and uses the period setting.
		int term = _setting_mens_term_for_average;
		if ( term < 0 ) term = 0;

		// last section that began on or before today
		DaySection matchPeriod = null;
		for(int i=0; i<periods.size(); i++){
			DaySection section = periods.get(i);
			long val = section.beginDay.getTimeInMillis();
			if (val > tval){
				break;
			}
			matchPeriod = section;
		}

		// Averages the gaps between section begins that lie within term days up to and including
		// the matched section. Averaging needs at least two such begins.
		if (term > 0 && matchPeriod != null && matchPeriod.valid()){
			long lastVal = matchPeriod.beginDay.getTimeInMillis();
			if (lastR != null && lastR[0] != null) lastR[0] = lastVal;
			long firstVal = lastVal - term * 3600L*24*1000;
			if (firstR != null && firstR[0] != null) firstR[0] = firstVal;

			ArrayList<Calendar> arr = new ArrayList<Calendar>();
			// Both this scan and the earlier early break assume the list is sorted by begin day.
			for(int i=0; i<periods.size(); i++){
				DaySection section = periods.get(i);
				long dayval = section.beginDay.getTimeInMillis();
				if (firstVal <= dayval && dayval <= lastVal)
					arr.add(section.beginDay);
			}

			if (arr.size() >= 2){
				long sum = 0;
				for(int i=1; i<arr.size(); i++){
					Calendar bday = arr.get(i-1);
					Calendar eday = arr.get(i);

					long diff = eday.getTimeInMillis() - bday.getTimeInMillis();
					sum = sum + diff;
				}
				// Average gap in whole days. Begins on days 0, 29 and 57 give a sum of 57 days
				// over 2 gaps, which truncates to 28. The sum is first rounded to whole days, so a
				// daylight saving hour does not cost a day.
				period = (int)(Math.round(sum/(24*3600*1000.0))/(arr.size()-1));
			}
		}

		if (averagePeriodR != null && averagePeriodR[0] != null) averagePeriodR[0] = period;

		// 날짜 계산 ---------------------

		DaySection day = null;

		Iterator<DaySection> i = periods.iterator();
		while(i.hasNext()) {
			day = i.next();
			long dval = day.beginDay.getTimeInMillis();
			if (dval > tval) {
				return day.beginDay;
			}
		}

		// No begin lies after today, so the projection starts from the last section.
		day = periods.get(periods.size()-1);

		if (day != null){
			Calendar aval = DayUtil.nextDay(day.beginDay, period);
			long dval = aval.getTimeInMillis();
			if (dval > tval){
				return aval;
			}
			else{
				// Skips whole cycles up to today. With period 28, last begin day 0 and today day
				// 60: aval is day 28, and 32 elapsed days give interp 32/28+1 = 2. That is 56
				// days, so the result is day 84.
				if (period > 0){
					long periodTime = period*24*3600*1000L;
					long interp = (tval-dval)/periodTime + 1;
					interp = interp*periodTime/(24*3600*1000L);
					aval = DayUtil.nextDay(aval, interp);
					return aval;
				}
			}
		}

		return null;
	}

	/**
	 * With justExist set, returns a copy of the stored markers only, or null when there are none.
	 * Otherwise it adds predicted period and fertile days, returns null for an empty result, and
	 * rejects a day key of 0.
	 */
	public ArrayList<Day> dayEventsForDate(Calendar day, boolean justExist){
		ArrayList<Day> arrResult = null;
		if (day == null) return arrResult;

		Integer dval = new Integer(DayUtil.number(day));
		if (dval == 0){
			return arrResult;
		}

		ArrayList<Day> samples = null;
		if (_internalEvents != null)
			samples = _internalEvents.get(dval);
		if (samples == null){
			if (justExist) return arrResult;
			arrResult = new ArrayList<Day>();
		}
		else{
			// Copied so that adding predictions never changes the list stored in _internalEvents.
			arrResult = new ArrayList<Day>(samples);
			if (justExist) return arrResult;
		}

		// 예상 생리일

		Calendar lastMensBegin = null, lastMensEnd = null;
		ArrayList<DaySection> periods = _periodsData.getList();
		if(periods != null && periods.size() > 0){
			DaySection lastDaySection = periods.get((periods.size()-1));
			if (lastDaySection != null){
				lastMensBegin = lastDaySection.beginDay;
				lastMensEnd = lastDaySection.endDay;
			}
		}

		// lastPeriod only seeds the array; nextMensPredictionDay overwrites it with the setting or
		// the averaged length.
		int lperiod = lastPeriod();
		Integer[] periodR = new Integer[]{lperiod};
		nextMensPredictionDay(periodR, null, null);
		lperiod = periodR[0];
		// A zero length would make the modulo in addPredictionDay divide by zero, so predictions
		// stop here.
		if (lperiod <= 0){
			if (arrResult.size() <= 0){
				arrResult = null;
			}
			return arrResult;
		}

		addPredictionDay(day, lastMensBegin, lastMensEnd, new MensPredictionDay(), lperiod, arrResult);
		// Repeats the fertile layout of makeOtherDay from _lastAvailableBegin: begin at +0, inner
		// days +1..+4, end at +5, ovulation at +3. A null anchor adds nothing, because
		// addPredictionDay skips a null begin.
		addPredictionDay(day, _lastAvailableBegin, null, new AvailableBeginDay(), lperiod, arrResult);
		addPredictionDay(day, DayUtil.nextDay(_lastAvailableBegin, 5), null, new AvailableEndDay(), lperiod, arrResult);
		addPredictionDay(day, DayUtil.nextDay(_lastAvailableBegin, 1), DayUtil.nextDay(_lastAvailableBegin, 4), new AvailableDay(), lperiod, arrResult);
		addPredictionDay(day, DayUtil.nextDay(_lastAvailableBegin, 3), null, new OvulationDay(), lperiod, arrResult);

		if (arrResult.size() <= 0){
			arrResult = null;
		}

		return arrResult;
	}

	/**
	 * Ignores day key 0 and any class already stored for that day. findMember checks
	 * _internalEvents through dayEventsForDate with justExist, so at most one marker of each class
	 * is added this way.
	 */
	public void addDayEvent(Calendar day, Day event)
	{
		Integer dval = new Integer(DayUtil.number(day));
		if (dval == 0 || findMember(day, event.getClass())) return;

		ArrayList<Day> arrDays = _internalEvents.get(dval);
		if (arrDays == null) {
			arrDays = new ArrayList<Day>();
			_internalEvents.put(dval, arrDays);
		}
		arrDays.add(event);

		// 중요도 순으로 정렬한다. 높은게 위에 있음.
		Collections.sort(arrDays, new Comparator<Day>(){
			@Override
			public int compare(Day day0, Day day1) {
				if (day0.weight() > day1.weight()) return -1;
				else if (day0.weight() < day1.weight()) return 1;
				else return 0;
			}
		});
	}

	/**
	 * For each section, the next begin is the following section's begin, or the current begin plus
	 * the cycle length for the last section. For example, begin day 0 with period 28 puts
	 * ovulation on day 14 and the window on days 11..16. Stored user events are added afterwards.
	 */
	private void makeOtherDay()
	{
		ArrayList<DaySection> periods = _periodsData.getList();
		if (periods == null) return;

		int ovulationOffset = CONSTANT_OVULATION;
		int availableOffset = CONSTANT_AVAILABLE_PREV;

		int dcount = periods.size();

		int period = _setting_mens_period;
		Integer[] periodR = new Integer[]{period};
		nextMensPredictionDay(periodR, null, null);
		period = periodR[0];

		for(int i=0; i<dcount; i++){
			DaySection day = periods.get(i);
			DaySection nextDay = null;
			if (i+1 < dcount) nextDay = periods.get(i+1);

			Calendar nextDate = null;
			if (nextDay != null) nextDate = nextDay.beginDay;
			else
				nextDate = DayUtil.nextDay(day.beginDay, period);
			Calendar ovulationDate = DayUtil.nextDay(nextDate, ovulationOffset);
			Calendar availableDateBegin = DayUtil.nextDay(ovulationDate, availableOffset);
			_lastAvailableBegin = availableDateBegin;

			// Runs 2-(-3)+1 = 6 times. Index 0 is the window begin, index 5 the end, and index 3,
			// which is three days after the window begin, also gets OvulationDay.
			for(int j=0; j<CONSTANT_AVAILABLE_NEXT-availableOffset+1; j++){
				Calendar dd = DayUtil.nextDay(availableDateBegin, j);
				AvailableDay dmark = null;
				if (j == 0) dmark = new AvailableBeginDay();
				else if (j == CONSTANT_AVAILABLE_NEXT-availableOffset) dmark = new AvailableEndDay();
				else dmark = new AvailableDay();
				addDayEvent(dd, dmark);
				if (j == -availableOffset) addDayEvent(dd, new OvulationDay());
			}
		}

		// User events go through addDayEvent, so a class already on that day is not added twice.
		SortedMap<Integer, DayEvents> userevents = _eventData.getData();
		if (userevents != null){
			Iterator<Integer> iter = userevents.keySet().iterator();
			while(iter.hasNext()){
				Integer n = iter.next();
				DayEvents dayevents = userevents.get(n);
				if (dayevents != null){
					for(int i=0; i<dayevents.size(); i++){
						addDayEvent(DayUtil.dateWithNumber(n), dayevents.get(i));
					}
				}
			}
		}
	}

	/**
	 * Clears the map and marks every day of every section. The first day gets MensBeginDay, the
	 * last MensEndDay and the rest MensDay; a single-day section gets only MensBeginDay. Fertile
	 * days and user events follow. _lastAvailableBegin is reset first so that a calendar with no
	 * sections gives no fertile predictions.
	 */
	public void makeDayEvents()
	{
		_lastAvailableBegin = null;

		_internalEvents = null;
		_internalEvents = new TreeMap<Integer, ArrayList<Day>>();

		ArrayList<DaySection> periods = _periodsData.getList();
		if (periods == null) return;
		for(int i=0; i<periods.size(); i++){
			DaySection day = periods.get(i);
			if (day.beginDay == null) continue;
			int count0 = DayUtil.dayLength(day.beginDay, day.endDay);
			for(int j=0; j<=count0; j++){
				Calendar date0 = DayUtil.nextDay(day.beginDay, j);
				Integer dval = DayUtil.number(date0);

				ArrayList<Day> arrDay = _internalEvents.get(dval);
				// An existing list is reused, so markers from sections that share a day
				// accumulate.
				if (arrDay == null) arrDay = new ArrayList<Day>();

				if (j == 0){
					arrDay.add(new MensBeginDay());
				}
				else if (j == count0){
					arrDay.add(new MensEndDay());
				}
				else{
					arrDay.add(new MensDay());
				}

				if (dval != null){
					_internalEvents.put(dval, arrDay);
				}
			}
		}

		makeOtherDay();
	}

	/**
	 * Passes the cached duration setting along to the period store.
	 */
	public boolean addMensDay(Calendar date, boolean isBeginDay){
		return _periodsData.addMensDay(date, isBeginDay, _setting_mens_duration);
	}

	public boolean removeMensDay(Calendar date, boolean isBeginDay){
		return _periodsData.removeMensDay(date, isBeginDay);
	}

	public boolean addMensBeginDay(Calendar date0){
		boolean result = addMensDay(date0, true);
		if (result) this.makeDayEvents();
		return result;
	}

	/**
	 * A caller passing false must run makeDayEvents itself before reading events, or the map will
	 * not show the change.
	 */
	public boolean addMensEndDay(Calendar date0, boolean reloadEvent){
		boolean result = addMensDay(date0, false);
		if (result && reloadEvent) this.makeDayEvents();
		return result;
	}

	public boolean addLoveDay(Calendar date0){
		return addDay(date0, new LoveDay());
	}

	/**
	 * Rebuilds the map only when the event store accepts the day.
	 */
	public boolean addDay(Calendar date, Day day){
		boolean result = false;
		if ( _eventData.addDay(date, day) ){
			makeDayEvents();
			result = true;
		}
		return result;
	}

	public boolean removeMensBeginDay(Calendar date0){
		boolean result = removeMensDay(date0, true);
		if (result) this.makeDayEvents();
		return result;
	}

	public boolean removeMensEndDay(Calendar date0){
		boolean result = removeMensDay(date0, false);
		if (result) this.makeDayEvents();
		return result;
	}

	public boolean removeLoveDay(Calendar date0){
		return removeDay(date0, LoveDay.class, true);
	}

	/**
	 * makeEvent false lets a caller batch several removals and rebuild once.
	 */
	public boolean removeDay(Calendar date, Class<?> type, boolean makeEvent){
		boolean result = false;
		if (_eventData.removeDay(date, type)){
			if (makeEvent)  makeDayEvents();
			result = true;
		}
		return result;
	}

	/**
	 * Returns the range a begin or end day may move within. A begin may go from the day after the
	 * previous section's end up to its own end. An end may go from its own begin up to the day
	 * before the next section's begin. With no previous or next section that bound is null (open).
	 * Returns null when no section has date0 at that edge.
	 */
	public DaySection daySectionFoModifyMensDay(Calendar date0, Calendar date, boolean isBeginDay){
		DaySection result = null;
		int n = -1;
		DaySection nsec = null;

		ArrayList<DaySection> periods = _periodsData.getList();
		DaySection day0 = null;
		DaySection day1 = null;
		// Stops at the first section whose begin or end day, chosen by isBeginDay, matches date0.
		for(int i=0; i<periods.size(); i++){
			DaySection sec = periods.get(i);
			if (isBeginDay){
				if (DayUtil.compare(sec.beginDay, date0) == 0){
					nsec = sec;
					n = i;
					break;
				}
			}
			else{
				if (DayUtil.compare(sec.endDay, date0) == 0){
					nsec = sec;
					n = i;
					break;
				}
			}
		}

		if (n == -1) return result;

		if (n-1 >= 0) day0 = periods.get(n-1);
		if (n+1 < periods.size()) day1 = periods.get(n+1);

		result = new DaySection();
		if (isBeginDay){
			result.beginDay = day0 != null ? DayUtil.nextDay(day0.endDay, 1) : null;
			result.endDay = nsec.endDay;
		}
		else{
			result.beginDay = nsec.beginDay;
			result.endDay = day1 != null ? DayUtil.nextDay(day1.beginDay, -1) : null;
		}

		return result;
	}

	/**
	 * True when any section's isContain accepts the date and sectionIndex.
	 */
	public boolean isExistSection(Calendar date, int sectionIndex){
		ArrayList<DaySection> periods = _periodsData.getList();
		for(DaySection day : periods){
			if (day.isContain(date, sectionIndex)) return true;
		}
		return false;
	}

	/**
	 * Looks only at stored markers, not predictions.
	 */
	public boolean findMember(Calendar date, Class<?> type){
		boolean result = false;

		ArrayList<Day> events = dayEventsForDate(date, true);
		if (events != null){
			Iterator<Day> i = events.iterator();
			while(i.hasNext()){
				if (type.equals(i.next().getClass())){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Matches the exact class, so an AvailableBeginDay, which is an AvailableDay subclass, does
	 * not count as AvailableDay.
	 */
	public boolean findMember(Calendar date, Class<?> type, ArrayList<Day> events){

		boolean result = false;

		if (events != null){
			Iterator<Day> i = events.iterator();
			while(i.hasNext()){
				if (type.equals(i.next().getClass())){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first stored marker of exactly the given class, or null.
	 */
	public Day findDay(Calendar date, Class<?> type){
		ArrayList<Day> events = dayEventsForDate(date, true);
		if (events != null){
			Iterator<Day> i = events.iterator();
			while(i.hasNext()){
				Day day = i.next();
				if (type.equals(day.getClass()))
					return day;
			}
		}
		return null;
	}

	public ArrayList<DaySection> allSections(){
		return _periodsData.getList();
	}

	/**
	 * "DES" builds its key through DESKeySpec, which uses the first 8 bytes. "DESede" and
	 * "TripleDES" use DESedeKeySpec, which uses the first 24 bytes. Any other name wraps all the
	 * bytes in a SecretKeySpec under that algorithm name. A buffer shorter than the spec needs
	 * throws InvalidKeyException.
	 */
	public static Key generateKey(String transformation, byte[] buf)
			throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException
	{
		Key key = null;
		if("DES".equals(transformation))
		{
			KeySpec keyspec = new DESKeySpec(buf);
			SecretKeyFactory skeyfactory = SecretKeyFactory.getInstance(transformation);
			key = skeyfactory.generateSecret(keyspec);
		}
		else if("DESede".equals(transformation) || "TripleDES".equals(transformation))
		{
			KeySpec keyspec = new DESedeKeySpec(buf);
			SecretKeyFactory skeyfactory = SecretKeyFactory.getInstance(transformation);
			key = skeyfactory.generateSecret(keyspec);
		}
		else
		{
			key = new SecretKeySpec(buf, transformation);
		}

		return key;
	}

	/**
	 * Migration failures are swallowed and loading continues. Managers are created only when null,
	 * so restoreData can force a reopen by nulling them. Requires _context.
	 */
	public void load(){
		// 먼저 예전 이름의 데이터가 있으면 새 이름으로 읽음.
		try {
			// 과거 데이터 --> 임시 데이터로 이동
			EventDBManager eventsData0 = new EventDBManager(_context, "event.db");
			eventsData0.loadDataFromDB();

			// 과거 데이터 --> 임시 데이터로 이동
			EventDBManager eventsData1 = new EventDBManager(_context, "event.db.backup");
			eventsData1.loadDataFromDB();

			// 임시 데이터 --> 새 데이터
			EventDBManager eventsData2 = new EventDBManager(_context, "event2.db");
			eventsData2.addDataToDB(eventsData0.getData());
			eventsData2.addDataToDB(eventsData1.getData());
			eventsData0.removeAll();
			eventsData1.removeAll();
			eventsData0.close();
			eventsData1.close();
			eventsData2.close();
		} catch(Exception exception) {
		}

		if (_periodsData == null)
			_periodsData = new PeriodDBManager(_context, "period.db");
		if (_eventData == null)
			_eventData = new EventDBManager(_context, "event2.db");

		// Syncs both stores before rebuilding the map from them.
		_periodsData.sync();
		_eventData.sync();

		this.makeDayEvents();
	}

	public void save()
	{
	}

	/**
	 * Returns null when both stores are empty. Otherwise it lists each period range, then love
	 * days in ascending day-key order.
	 */
	public String toString()
	{
		String desc = null;
		ArrayList<DaySection> periods = _periodsData.getList();
		SortedMap<Integer, DayEvents> events = _eventData.getData();
		if (periods.size() == 0 && events.size() == 0) return desc;

		desc = "* 생리일\r\n";

		for(int i=0; i<periods.size(); i++){
			DaySection day = periods.get(i);
			desc += String.format("%s ~ %s\r\n", DayUtil.toString(day.beginDay), DayUtil.toString(day.endDay));
		}

		desc += "\r\n* 사랑일\r\n";

		// 키 순서대로 출력됨.
		Iterator<Integer> i = events.keySet().iterator();
		while(i.hasNext()){
			Integer key = i.next();
			DayEvents dayevents = events.get(key);

			if (dayevents != null && dayevents.isContain(LoveDay.class)){
				Calendar date0 = DayUtil.dateWithNumber(key);
				desc += String.format("%s\r\n", DayUtil.toString(date0));
			}
		}

		return desc;
	}

	/**
	 * Clears both stores and rebuilds the map, then load resyncs the still-open managers.
	 */
	public void deleteAll()
	{
		_periodsData.removeAll();
		_eventData.removeAll();
		makeDayEvents();
		save();
		load();
	}

	/**
	 * True when either store reports any record.
	 */
	public boolean hasData()
	{
		boolean result;
		if(_periodsData.count() > 0 || _eventData.count(null) > 0)
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * Opens the backup files with their own managers and closes both on every return path.
	 */
	public boolean hasBackupData()
	{
		PeriodDBManager periodsData = new PeriodDBManager(_context, "period.db.backup");
		EventDBManager eventsData = new EventDBManager(_context, "event2.db.backup");
		periodsData.sync();
		eventsData.sync();

		ArrayList<DaySection> periods = periodsData.getList();
		SortedMap<Integer, DayEvents> events = eventsData.getData();
		if ( periods.size() > 0 || events.size() > 0 ){
			periodsData.close();
			eventsData.close();
			return true;
		}

		periodsData.close();
		eventsData.close();
		return false;
	}

	/**
	 * index follows the order of getList. On failure, the stack trace is printed and the map is
	 * not rebuilt.
	 */
	public void deletePeriod(int index)
	{
		try{
			_periodsData.remove(index);
			makeDayEvents();
		}
		catch(Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * Summarizes the backup in a dialog built on the given context. The first format gets a period
	 * count of 0; the second also gets the last begin day. On confirm, the backup files are copied
	 * over the live databases and load is called.
	 */
	public void restoreData(Context context)
	{
		ResTable res = ResTable.instance();

		PeriodDBManager periodsData = new PeriodDBManager(_context, "period.db.backup");
		EventDBManager eventsData = new EventDBManager(_context, "event2.db.backup");
		periodsData.sync();
		eventsData.sync();

		ArrayList<DaySection> dayPeriods = periodsData.getList();
		int loveDayCount = eventsData.count(LoveDay.class);
		int pillDayCount = eventsData.count(PillDay.class);
		int memoDayCount = eventsData.count(MemoDay.class);

		String message = null;
		if (dayPeriods == null || dayPeriods.size() == 0){
			String format = res.getLocalizedString(R.string.setting_restoration_desc_0);
			message = String.format(format, 0, loveDayCount, pillDayCount, memoDayCount);
		}
		else{
			DaySection lastDay = dayPeriods.get(dayPeriods.size()-1);

			String format = res.getLocalizedString(R.string.setting_restoration_desc_1);
			message = String.format(format, dayPeriods.size(),
					loveDayCount, pillDayCount, memoDayCount, DayUtil.toString(lastDay.beginDay));
		}

		periodsData.close();
		eventsData.close();

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(message);
		alert.setPositiveButton(res.getLocalizedString(R.string.restore), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String path0, path1;
				// Paths are read before closing. The fields are then nulled so that load builds
				// new managers over the copied files.
				path0 = _periodsData.getReadableDatabase().getPath();
				path1 = _eventData.getReadableDatabase().getPath();
				_periodsData.close(); _periodsData = null;
				_eventData.close(); _eventData = null;
				Util.copyFile(_context, path0+".backup", path0);
				Util.copyFile(_context, path1+".backup", path1);

				load();

				Toast.makeText(_context, res.getLocalizedString(R.string.setting_restored), Toast.LENGTH_SHORT).show();
			}
		});

		alert.setNegativeButton( res.getLocalizedString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Delegates to each store that is open.
	 */
	public void backup(){
		if (_periodsData != null)
			_periodsData.backup();
		if (_eventData != null)
			_eventData.backup();
	}

	/**
	 * Wraps the XML of both stores in an mcalendar root; a store that was never loaded is left
	 * out.
	 */
	public String toXML(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		buffer.append("<mcalendar>\r\n\r\n");
		if (_periodsData != null)
			buffer.append(_periodsData.toXML());
		if (_eventData != null)
			buffer.append(_eventData.toXML());
		buffer.append("\r\n</mcalendar>");
		return buffer.toString();
	}

	/**
	 * Writes into the app's external files directory. Returns the absolute path, or null on any
	 * failure.
	 */
	public String saveXML(String filename){
		String result = null;
		{
			FileOutputStream os = null;
			try {
				File f = new File(_context.getApplicationContext().getExternalFilesDir(null),
			            filename);

				os = new FileOutputStream(f);
				// UTF-8 byte order mark
				os.write(0xef);
				os.write(0xbb);
				os.write(0xbf);
				// getBytes uses the platform default charset, which on Android is UTF-8 and so
				// matches the marker above.
				os.write( toXML().getBytes() );
				// Forces the bytes to storage before the path is returned.
				os.getFD().sync();
				result = f.getAbsolutePath();
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if (os != null){
					try {
						os.close();
					}catch(IOException e){}
				}
			}
			return result;
		}
	}

	/**
	 * Observer callback; userObject is not used.
	 */
	public void notificationLocaleChanged(Object userObject){
		localeChanged();
	}
}

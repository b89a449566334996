/*
 * Collects the inputs for a test screen: a birth day, a recent period day and a love day from date
 * pickers, and a period length in days from a wheel dialog. Each button keeps its chosen value in
 * its view tag, which the picker listeners write and onClickPtest reads. onClickPtest refuses to
 * continue while any tag is null. Otherwise it sends the year, month and day of each date plus the
 * period as extras to PtestQuestionActivity, then clears the date buttons. Dialogs go through
 * showDialog and onCreateDialog, keyed by the four id constants.
 */
package com.velbevan.mcalendarglb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.view.XButton;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PtestHomeActivity extends BaseActivity {
	/**
	 * A day button's tag is a Calendar, the period button's tag is an Integer day count, and a
	 * null tag means nothing has been chosen yet.
	 */
	XButton _btnLoveDay, _btnMensDay, _btnBirthDay, _btnMensPeriod;
	static final int DATE_DIALOG_BIRTHDAY_ID = 0;
	static final int DATE_DIALOG_MENSDAY_ID = 1;
	static final int DATE_DIALOG_LOVEDAY_ID = 2;
	static final int DATE_DIALOG_PERIOD_ID = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptest_home_activity);

		_btnBirthDay = (XButton) findViewById(R.id.btnBirthDay);
		_btnMensDay = (XButton) findViewById(R.id.btnMensDay);
		_btnLoveDay = (XButton) findViewById(R.id.btnLoveDay);
		_btnMensPeriod = (XButton) findViewById(R.id.btnMensPeriod);

		// The period button starts from the saved mens_period or the default, so its tag is filled
		// before any dialog opens.
		int period = (int)SettingUtil.getLong(this, "mens_period", CalendarAdapter.DEFAULT_MENS_PERIOD);
		_btnMensPeriod.setText(String.format("%d일", period));
		_btnMensPeriod.setTag(period);

		initAd();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The Activity builds a managed dialog once per id and shows the same object again later. The
	 * starting dates and wheel position below are therefore computed only on first show. An
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Calendar date;

		switch (id) {
		case DATE_DIALOG_BIRTHDAY_ID: {
			// The offset is -30*365 = -10950 days. Because it counts 365-day years, the leap days
			// in between leave it a few days short of 30 calendar years.
			Calendar today = new GregorianCalendar();

			DayUtil.nomalize(today);
			// default to about 30 years ago
			date = DayUtil.nextDay(today, -30 * 365);

			dialog = new DatePickerDialog(this, _dateListenerBirthDay, date.get(Calendar.YEAR), date
					.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			break;
		}

		case DATE_DIALOG_MENSDAY_ID: {
			Calendar today = new GregorianCalendar();

			DayUtil.nomalize(today);
			// An offset of 0 leaves today as the picker's starting date; the love-day case does
			// the same.
			date = DayUtil.nextDay(today, 0);

			dialog = new DatePickerDialog(this, _dateListenerMensDay, date.get(Calendar.YEAR), date
					.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			break;
		}

		case DATE_DIALOG_LOVEDAY_ID: {
			Calendar today = new GregorianCalendar();

			DayUtil.nomalize(today);
			date = DayUtil.nextDay(today, 0);

			dialog = new DatePickerDialog(this, _dateListenerLoveDay, date.get(Calendar.YEAR), date
					.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			break;
		}

		case DATE_DIALOG_PERIOD_ID: {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = li.inflate(R.layout.dialog_picker, (ViewGroup) findViewById(R.id.dialog_root));
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(true).setView(layout);
            
			WheelView wheel = (WheelView)layout.findViewById(R.id.wheelView);
			wheel.setVisibleItems(5);

			// Item i is labeled i + 1 days, so the wheel covers 1 to SETTING_MENS_PERIOD_END days,
			// and a period of n days is index n - 1.
			String[] periods = new String[CalendarAdapter.SETTING_MENS_PERIOD_END];

			for (int i = 0; i < periods.length; i++)
				periods[i] = String.format("%d 일", i + 1);

			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, periods);
			adapter.setTextSize(22);
			wheel.setViewAdapter(adapter);
			
			// A tag outside 1..SETTING_MENS_PERIOD_END falls back to the saved setting. For
			// example, a tag of 28 selects item 27.
			int curPeriod = (Integer)_btnMensPeriod.getTag();
						
			if (curPeriod <= 0 || curPeriod > CalendarAdapter.SETTING_MENS_PERIOD_END)
				curPeriod = (int)SettingUtil.getLong(this, "mens_period", CalendarAdapter.DEFAULT_MENS_PERIOD);
			
			wheel.setCurrentItem(curPeriod - 1);
			
			// Each wheel move writes the new day count straight to the button's text and tag, so
			// there is no confirm step.
			wheel.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					_btnMensPeriod.setText(String.format("%d일", newValue + 1));
					_btnMensPeriod.setTag(newValue + 1);
				}
				});

			final AlertDialog pickerDialog = adb.create();
			// Cancel only closes the dialog and does not undo values the wheel has already
			// written.
			Button btn = (Button)layout.findViewById(R.id.btnWheelCancel);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickerDialog.cancel();
				}
			});

			dialog = pickerDialog;

			break;
		}
		}

		return dialog;
	}

	/**
	 * monthOfYear arrives 0-based. The text adds 1, so index 2 shows as 03, while Calendar.set
	 * takes the index unchanged. The same holds for the two listeners below.
	 */
	private DatePickerDialog.OnDateSetListener _dateListenerBirthDay = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String txt = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);

			_btnBirthDay.setText(txt);
			Calendar date = new GregorianCalendar();
			date.set(year, monthOfYear, dayOfMonth);
			DayUtil.nomalize(date);
			_btnBirthDay.setTag(date);
		}
	};

	private DatePickerDialog.OnDateSetListener _dateListenerMensDay = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String txt = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);

			_btnMensDay.setText(txt);
			Calendar date = new GregorianCalendar();
			date.set(year, monthOfYear, dayOfMonth);
			DayUtil.nomalize(date);
			_btnMensDay.setTag(date);
		}
	};

	private DatePickerDialog.OnDateSetListener _dateListenerLoveDay = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String txt = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);

			_btnLoveDay.setText(txt);
			Calendar date = new GregorianCalendar();
			date.set(year, monthOfYear, dayOfMonth);
			DayUtil.nomalize(date);
			_btnLoveDay.setTag(date);
		}
	};

	/**
	 * After the first call, each handler reopens the cached dialog for its id.
	 */
	public void onClickBirthDay(View view) {
		showDialog(DATE_DIALOG_BIRTHDAY_ID);
	}

	public void onClickMensDay(View view) {
		showDialog(DATE_DIALOG_MENSDAY_ID);
	}

	public void onClickLoveDay(View view) {
		showDialog(DATE_DIALOG_LOVEDAY_ID);
	}

	public void onClickMensPeriod(View view) {
		showDialog(DATE_DIALOG_PERIOD_ID);
	}

	/**
	 * Checks run in the order birth day, recent period day, love day, period. The first null tag
	 * shows a toast and stops.
	 */
	public void onClickPtest(View view) {
		Calendar birthDay, mensDay, loveDay;

		if (_btnBirthDay.getTag() == null) {
			Toast.makeText(this, "생년월일을 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}

		if (_btnMensDay.getTag() == null) {
			Toast.makeText(this, "최근 생리일을 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}

		if (_btnLoveDay.getTag() == null) {
			Toast.makeText(this, "관계일을 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}

		if (_btnMensPeriod.getTag() == null) {
			Toast.makeText(this, "생리주기를 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}

		birthDay = (Calendar) _btnBirthDay.getTag();
		mensDay = (Calendar) _btnMensDay.getTag();
		loveDay = (Calendar) _btnLoveDay.getTag();
		// The cast unboxes the tag, which onCreate and the wheel listener both set as an Integer.
		int period = (Integer) _btnMensPeriod.getTag();

		Intent i = new Intent(this, PtestQuestionActivity.class);

		// Months are sent 0-based, as Calendar.MONTH, which goTest hands to Calendar.set.
		i.putExtra("birth_day_year", birthDay.get(Calendar.YEAR));
		i.putExtra("birth_day_month", birthDay.get(Calendar.MONTH));
		i.putExtra("birth_day_day", birthDay.get(Calendar.DAY_OF_MONTH));

		i.putExtra("mens_day_year", mensDay.get(Calendar.YEAR));
		i.putExtra("mens_day_month", mensDay.get(Calendar.MONTH));
		i.putExtra("mens_day_day", mensDay.get(Calendar.DAY_OF_MONTH));

		i.putExtra("love_day_year", loveDay.get(Calendar.YEAR));
		i.putExtra("love_day_month", loveDay.get(Calendar.MONTH));
		i.putExtra("love_day_day", loveDay.get(Calendar.DAY_OF_MONTH));

		// The period goes as a day count, 1-based like the wheel labels.
		i.putExtra("period", period);

		// Resetting before startActivity means that on return to this screen the three dates must
		// be picked again.
		resetFields();
		startActivity(i);
	}

	/**
	 * Clears only the three date buttons. _btnMensPeriod keeps its text and tag for the next test.
	 */
	public void resetFields() {
		_btnBirthDay.setText(null);
		_btnBirthDay.setTag(null);
		_btnMensDay.setText(null);
		_btnMensDay.setTag(null);
		_btnLoveDay.setText(null);
		_btnLoveDay.setTag(null);
	}
}

/*
 * Home tab showing a month calendar. Double-tapping a day, or pressing the add button while a day
 * is selected, opens a dialog. The dialog toggles the MensBeginDay, MensEndDay, LoveDay and
 * PillDay markers and edits that day's memo. All edits go through the shared CalendarAdapter
 * singleton. Its settings are reloaded on resume, and it is saved on destroy and after every
 * dialog closes. The month title follows the gallery selection and refreshes half a second after
 * each selection.
 */
package com.velbevan.mcalendarglb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.CalendarDay;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.day.Day;
import com.velbevan.mcalendarglb.data.day.LoveDay;
import com.velbevan.mcalendarglb.data.day.MemoDay;
import com.velbevan.mcalendarglb.data.day.MensBeginDay;
import com.velbevan.mcalendarglb.data.day.MensEndDay;
import com.velbevan.mcalendarglb.data.day.PillDay;
import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.velbevan.mcalendarglb.view.CalendarTileView;
import com.velbevan.mcalendarglb.view.CalendarView;
import com.velbevan.mcalendarglb.view.IconButton;
import com.evvevia.widget.TitleBar;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseActivity implements CalendarView.CalendarViewDelegate, ILocaleChanger {

	private CalendarView 					_calendarView;
	private TextView						_calendarTitle;
	private TitleBar						_titleBarHome;
	
	/**
	 * Rebinds _titleBarHome and sets its button and title texts from ResTable. When Globalization
	 * is on, the title is then overwritten with the localized app name, so the
	 * title_bar_title_text string shows only when the switch is off. Any failure, such as a
	 * missing view, is printed and the remaining updates are skipped.
	 */
	public void onLocaleChanged(ILocaleChanger lc) {
		try {
			_titleBarHome = (TitleBar)findViewById(R.id.titleBarHome);
			_titleBarHome.setLeftButtonText(ResTable.instance().getLocalizedString(R.string.title_bar_left_button_text));
			_titleBarHome.setTitleText(ResTable.instance().getLocalizedString(R.string.title_bar_title_text));
			_titleBarHome.setRightButtonText(ResTable.instance().getLocalizedString(R.string.title_bar_right_button_text));
			
			ImageView btnToday = (ImageView)findViewById(R.id.btn_today);
			btnToday.setImageBitmap(ResTable.instance().getImageBitmap(R.drawable.btn_today));
			
			ImageView v = (ImageView)findViewById(R.id.imgLegend);
			// The legend image is loaded from the app's resources directly, unlike the today
			// button, which gets its bitmap through ResTable.
			Drawable d0 = getResources().getDrawable(R.drawable.legend);
			v.setImageDrawable(d0);
			
			if (Features.Globalization) {
				TitleBar t = (TitleBar)findViewById(R.id.titleBarHome);
				t.setTitleText(ResTable.instance().getLocalizedString(R.string.app_name));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	/**
	 * initAd runs before the calendar view is looked up. The delegate is set so that this activity
	 * receives the calendar's tap, scroll and selection callbacks. refreshTitle then reads the
	 * date of the gallery's selected tile.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		initAd();

		_calendarView = (CalendarView)findViewById(R.id.calendarView);
		_calendarTitle = (TextView)findViewById(R.id.textCalendarTitle);
		
		CalendarView v = (CalendarView)findViewById(R.id.calendarView);
		v.delegate = this;
		
		refreshTitle();
	}

	/**
	 * Saves the adapter before the activity is destroyed, in addition to the save after each
	 * dialog.
	 */
	public void onDestroy() {
		CalendarAdapter.instance().save();
		
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Reloads the adapter's settings and redraws the calendar every time the activity resumes, so
	 * changes made while it was paused appear.
	 */
	public void onResume() {
		super.onResume();
		
		CalendarAdapter.instance().reloadSetting();
		_calendarView.reload();
	}

	public void failedDownloadAd_AdListener(int errorno, String errMsg) {
	}
	
	public void didDownloadAd_AdListener() {
	}
	

	@Override
	public void onTabDay(CalendarView view, CalendarDay day) {
	}

	/**
	 * A double tap opens the edit dialog for that day's date; single taps do nothing.
	 */
	@Override
	public void onDoubleTabDay(CalendarView view, CalendarDay day) {
		addEvents(day.date);
	}
	
	/**
	 * Formats the selected tile's currentDate as year.month with zero padding. Calendar.MONTH
	 * counts from 0, so a MONTH of 0 prints as 01, and a year is padded to four digits.
	 */
	private void refreshTitle() {
		CalendarTileView v = (CalendarTileView)_calendarView.getGallery().getSelectedView();
		Calendar date = v.currentDate;
		
		String text = String.format("%04d.%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
		_calendarTitle.setText(text);
	
	}

	@Override
	public void onScroll(int selectedIndex) {
		
	}
	
	/**
	 * A Timer runs its task on a background thread, which must not touch views. So the task only
	 * posts to a Handler bound to the calling thread's looper, and refreshTitle runs there 500 ms
	 * after the selection. Each call creates a new Timer, and the task cancels it so the Timer's
	 * thread ends after its single run.
	 */
	@Override
	public void onItmeSelected(int selectedIndex) {
		final Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	        	refreshTitle();
	        }
	    };
	
	    final Timer timer = new Timer();
	    TimerTask task = new TimerTask(){
	        public void run() 
	        {
	            timer.cancel();
	            if(handler != null){
	                handler.sendEmptyMessage(0);
	            }
	        }
	    };
	    timer.schedule(task, 500); 
	}
	
	
	/**
	 * Reloads the data first, then moves the calendar to the current date.
	 */
	public void onClickToday(View v) {
		_calendarView.reload();
		_calendarView.goNow(true);
	}

	public void onClickPrevMonth(View v) {
		_calendarView.goPrevMonth(true);
	}

	public void onClickNextMonth(View v) {
		_calendarView.goNextMonth(true);
	}
	
	/**
	 * Builds the edit dialog for one day. Each toggle button's label and Boolean tag show whether
	 * the date already has that marker. A click adds the marker if it is absent or removes it if
	 * it is present, then dismisses the dialog. Every dismissal stores the memo, reloads the
	 * calendar and saves the adapter, so marker changes are persisted through that path.
	 */
	protected void addEvents(Calendar day) {
		final Calendar date = day;
		final Dialog	dlg = new Dialog(this, R.style.Theme_Dialog_Translucent);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.calendar_input_dialog);
		
		TextView			textCalendarTitle = (TextView)dlg.findViewById(R.id.textCalendarTitle);
		final IconButton 	btn_mens_begin = (IconButton)dlg.findViewById(R.id.btn_mens_begin);
		final IconButton 	btn_mens_end = (IconButton)dlg.findViewById(R.id.btn_mens_end);
		final IconButton 	btn_mens_love = (IconButton)dlg.findViewById(R.id.btn_mens_love);
		final IconButton 	btn_mens_pill = (IconButton)dlg.findViewById(R.id.btn_mens_pill);
		final Button 		btn_mens_cancel = (Button)dlg.findViewById(R.id.btn_mens_cancel);
		final EditText		edit_memo = (EditText)dlg.findViewById(R.id.edit_memo);
		
		btn_mens_cancel.setText(ResTable.instance().getLocalizedString(R.string.close));
		if (Features.Globalization)
			edit_memo.setHint(ResTable.instance().getLocalizedString(R.string.home_memo_hint));
		
		textCalendarTitle.setText(DayUtil.toString(date));
		
		final CalendarAdapter c = CalendarAdapter.instance();
		final ResTable	res = ResTable.instance();
		
		// For each marker, the label uses the remove text when findMember finds that class on the
		// date, and the add text otherwise.
		btn_mens_begin.setText(c.findMember(date, MensBeginDay.class) ? 
				res.getLocalizedString(R.string.home_remove_start_mens) : 
					res.getLocalizedString(R.string.home_start_mens));
				
		btn_mens_end.setText(c.findMember(date, MensEndDay.class) ? 
				res.getLocalizedString(R.string.home_remove_end_mens) : 
					res.getLocalizedString(R.string.home_end_mens));
		
		btn_mens_love.setText(c.findMember(date, LoveDay.class) ? 
				res.getLocalizedString(R.string.home_remove_love_day) : 
					res.getLocalizedString(R.string.home_love_day));
		
		
		btn_mens_pill.setText(c.findMember(date, PillDay.class) ? 
				res.getLocalizedString(R.string.home_remove_take_medicine) : 
					res.getLocalizedString(R.string.home_take_medicine));
		
		btn_mens_begin.setTag(Boolean.valueOf(c.findMember(date, MensBeginDay.class)));
		btn_mens_end.setTag(Boolean.valueOf(c.findMember(date, MensEndDay.class)));
		btn_mens_love.setTag(Boolean.valueOf(c.findMember(date, LoveDay.class)));
		btn_mens_pill.setTag(Boolean.valueOf(c.findMember(date, PillDay.class)));
				
		// An existing MemoDay pre-fills the field, so closing the dialog without edits writes the
		// same text back.
		Day d = c.findDay(date, MemoDay.class);
		if (d != null)
			edit_memo.setText(d.memo);
		
		// Non-empty text replaces the date's MemoDay by removing it and then adding a new one.
		// Empty text removes it, so clearing the field deletes the memo.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (edit_memo.getText().length() > 0) {
					MemoDay day = new MemoDay();
					day.memo = edit_memo.getText().toString();
					
					c.removeDay(date, MemoDay.class, false);
					c.addDay(date, day);
				} else {
					c.removeDay(date, MemoDay.class, true);
				}
				
				
				// This runs after every dismissal, including marker clicks and cancel, so here all
				// of the dialog's changes reach the view and storage.
				_calendarView.reload();
				CalendarAdapter.instance().save();
			}
		});
		
		// The begin and end markers use dedicated adapter methods and, unlike love and pill, also
		// call onAlarmSettingChanged on MainApp after dismissing.
		btn_mens_begin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Queries the adapter at click time rather than reading the button's tag.
				if (!c.findMember(date, MensBeginDay.class)) {
					c.addMensBeginDay(date);
				} else {
					c.removeMensBeginDay(date);
				}
				dlg.dismiss();
				
				((MainApp)getApplication()).onAlarmSettingChanged();
			}
		});
		
		btn_mens_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!c.findMember(date, MensEndDay.class)) {
					c.addMensEndDay(date, true);
				} else {
					c.removeMensEndDay(date);
				}
				dlg.dismiss();
				((MainApp)getApplication()).onAlarmSettingChanged();
			}
		});
		
		btn_mens_love.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!c.findMember(date, LoveDay.class)) {
					c.addLoveDay(date);
				} else {
					c.removeLoveDay(date);
				}
				dlg.dismiss();
			}
		});
		
		// Pill days use the generic addDay and removeDay with a PillDay instance instead of
		// dedicated methods.
		btn_mens_pill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!c.findMember(date, PillDay.class)) {
					c.addDay(date, new PillDay());
				} else {
					c.removeDay(date, PillDay.class, true);
				}
				dlg.dismiss();
			}
		});
		
		// Cancel only dismisses the dialog, but the dismiss listener still saves any memo text
		// that was typed.
		btn_mens_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
	
	/**
	 * Does nothing until a day is selected on the calendar.
	 */
	public void onClickAddMens(View v) {
		if (_calendarView.selectedDay != null) {
			addEvents(_calendarView.selectedDay);
		}
	}
	
	public void onClickMensList(View v) {
		Intent i = new Intent(this, MensListActivity.class);
		startActivity(i);
	}
	
	@Override
	public void notificationLocaleChanged(Object userInfo) {
		super.notificationLocaleChanged(userInfo);
	}
}

/*
 * Runs the settings screen as a list of rows, each a SettingItem holding a label, a current value
 * and the public method of this activity that handles a tap on it. The list is built and bound to
 * the view only in onLocaleChanged, which must run before any tap handler or reloadData, since
 * those read _settingItems and _listView by position. Values live in SettingUtil under string
 * keys. Wheel pickers write to those keys on every wheel change, and closing a picker runs
 * reloadData and tells MainApp the alarm settings changed. Other rows open an alarm message
 * dialog, toggle the passcode, clear, restore or send the data, or pick a language.
 */
package com.velbevan.mcalendarglb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.SettingAdapter;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.evvevia.widget.TitleBar;
import com.evvevia.util.NotificationCenter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Row positions are fixed by buildItems: 0 cycle, 1 duration, 2 alarm time, 3 alarm message, 4
 * passcode, 5 prediction, 6 delete, 7 restore, 8 send, 9 language. The handlers reach rows with
 * hard-coded get(0) to get(5), so adding or moving rows means changing those numbers too.
 */
public class SettingActivity extends BaseActivity implements ILocaleChanger
{
	/**
	 * Assigned only in onLocaleChanged; reloadData casts its adapter to ArrayAdapter to refresh
	 * the rows.
	 */
	ListView	_listView;
	/**
	 * Each picker dialog stores its id as the Integer tag of its close button.
	 */
	public static final int DIALOG_PERIOD_ID = 0;
	public static final int DIALOG_DURATION_ID = 1;
	public static final int DIALOG_ALARM_ID = 2;
	public static final int DIALOG_ALARM_MESSAGE_ID = 3;
	public static final int DIALOG_PREDICT_METHOD_ID = 5;

	/**
	 * Localized labels for the alarm time choices, filled lazily by buildItems from the ids below.
	 * A stored "mens_alarm_time" value is an index into this array, so it must stay between 0 and
	 * 4.
	 */
	public static String[] mens_alarm_time_desc;
	/**
	 * The order of these ids fixes what each stored alarm time index means.
	 */
	public static int[] res_mens_alarm_time_desc = { R.string.setting_alarm_time_0,
													 R.string.setting_alarm_time_1,
													 R.string.setting_alarm_time_2,
													 R.string.setting_alarm_time_3,
													 R.string.setting_alarm_time_4 };
	
	/**
	 * Localized labels for the prediction choices; a stored "mens_term_for_average" value indexes
	 * this array, range 0 to 5.
	 */
	public static String[] mens_term_for_average_desc;
	public static int[] res_mens_term_for_average_desc = { R.string.setting_predict_cycle_0,
														   R.string.setting_predict_cycle_1,
														   R.string.setting_predict_cycle_2,
														   R.string.setting_predict_cycle_3,
														   R.string.setting_predict_cycle_4,
														   R.string.setting_predict_cycle_5 };
	
	public static int[] res_string_name = {
		R.string.name_en,
		R.string.name_ko,
		R.string.name_jp,
	};
	
	
	/*
	 * ILocaleChanger implementation
	 */
	@Override
	public void onLocaleChanged(ILocaleChanger lc)
	{
		TitleBar tb = (TitleBar)findViewById(R.id.titleBarHome);
		tb.setTitleText(ResTable.instance().getLocalizedString(R.string.setting_title));
		
		// These three are cleared first: buildItems appends to an existing list and fills the
		// label arrays only when null, so without this the rows would double and keep the old
		// language.
		_settingItems = null;
		mens_alarm_time_desc = null;
		mens_term_for_average_desc = null;

		buildItems();
		
		_listView = (ListView)findViewById(R.id.listSetting);
		// The only place the list gets its adapter, bound to the freshly built rows.
		_listView.setAdapter(new SettingAdapter(this, R.layout.setting_cell, _settingItems));
		
		// Sets the passcode row and _lastIndex from storage and refreshes the list.
		reloadData();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);        
        
		initAd();
		
		// The handler is named by a string, so renaming notificationReloadSetting means changing
		// this string too.
		NotificationCenter.instance().addObserver("NotificationReloadSetting", this, "notificationReloadSetting");
    }
    
    @Override
	public void onDestroy()
	{
		// Removed before super so no reload notification reaches an activity being torn down.
		NotificationCenter.instance().removeObserver(this);
		super.onDestroy();
	}
    
	
	/*
	 * Create setting list
	 */
	private void buildItems()
	{
		// Reuses a list that is still present, so callers must null it first to avoid duplicate
		// rows.
		if (_settingItems == null)
		{
			_settingItems = new ArrayList<SettingItem>();
		}
				
		try
		{
			ResTable rt = ResTable.instance();
			
			// Static, so after the first build the labels are reused until onLocaleChanged clears
			// them.
			if (mens_alarm_time_desc == null)
			{
				mens_alarm_time_desc = new String[res_mens_alarm_time_desc.length];
				
				for (int i=0; i<res_mens_alarm_time_desc.length; ++i)
				{					
					mens_alarm_time_desc[i] = rt.getLocalizedString( res_mens_alarm_time_desc[i] );
				}
			}
			
			if (mens_term_for_average_desc == null)
			{
				mens_term_for_average_desc = new String[res_mens_term_for_average_desc.length];
				
				for (int i=0; i<res_mens_term_for_average_desc.length; ++i)
				{					
					mens_term_for_average_desc[i] = rt.getLocalizedString( res_mens_term_for_average_desc[i] );
				}				
			}
				
			// The "mens_period" value picks the singular or plural format: 1 gives fmt_day with 1,
			// 28 gives fmt_days with 28.
			int nMensCycle = (int)SettingUtil.getLong(this, "mens_period", CalendarAdapter.DEFAULT_MENS_PERIOD);
			String s;
			if ( nMensCycle <= 1 )
				s = rt.getLocalizedString( R.string.fmt_day );
			else
				s = rt.getLocalizedString( R.string.fmt_days );

			// getMethod finds public methods only; if a name here does not match, it throws and
			// every later row is left out, leaving the list too short for the indexed handlers.
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_menstrual_cycle ), 
											  String.format(s, nMensCycle),
											  getClass().getMethod("onClickCellMensPeriod", View.class)));
			
			
			int nMensPeriod = (int)SettingUtil.getLong(this, "mens_duration", CalendarAdapter.DEFAULT_MENS_DURATION);
			
			if ( nMensPeriod <= 1 )
				s = rt.getLocalizedString( R.string.fmt_day );
			else
				s = rt.getLocalizedString( R.string.fmt_days );
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_menstrual_period ), 
											  String.format(s, nMensPeriod),
											  getClass().getMethod("onClickCellMensDuration", View.class)));			
			
			// The stored alarm time (default 0) indexes the label array directly, with no range
			// check.
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_period_alarm ), 
											  mens_alarm_time_desc[(int)SettingUtil.getLong(this, "mens_alarm_time", 0L)],
											  getClass().getMethod("onClickCellMensAlarm", View.class)));
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_alarm_message ), 
											  null,
											  getClass().getMethod("onClickCellMensAlarmMessage", View.class)));
			
			// A placeholder false; reloadData replaces it with whether a password is stored.
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_passcode_lock ), 
											  Boolean.valueOf(false),
											  getClass().getMethod("onClickCellUsePassword", View.class)));
			
			// Unset prediction setting defaults to index 1.
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_predict_next ), 
											  mens_term_for_average_desc[(int)SettingUtil.getLong(this, "mens_term_for_average", 1L)],
											  getClass().getMethod("onClickCellPredictMethod", View.class)));
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_init_data ), 
											  null,
											  getClass().getMethod("onClickCellDataDelete", View.class)));
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_recover_data ), 
					  null,
					  getClass().getMethod("onClickCellDataRestore", View.class)));
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_transfer_data_to_email ), 
											  null,
											  getClass().getMethod("onClickCellDataSend", View.class)));
			
			_settingItems.add(new SettingItem(rt.getLocalizedString( R.string.setting_select_language ), 
											  null,
											  getClass().getMethod("onSelectLanguage", View.class)));
			
		}
		catch (Exception e)
		{
			// The exception is only printed, so the rows added before the failure stay and the
			// screen still shows.
			e.printStackTrace();
		}
	}
	
	/*
	 * Callback
	 */
	public void onClickCellMensPeriod(View v)
	{
		// Builds one label per day count: entry i reads i+1 days, singular only for i = 0.
		String[] items = new String[CalendarAdapter.SETTING_MENS_PERIOD_END];

		for (int i=0; i<items.length; ++i)
		{
			if ( i == 0 )
				items[i] = String.format( ResTable.instance().getLocalizedString(R.string.fmt_day), i+1);
			else
				items[i] = String.format( ResTable.instance().getLocalizedString(R.string.fmt_days), i+1);
		}

		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int from, int to)
			{
				// Wheel position is zero-based while the stored value is a day count, so position
				// 27 stores 28.
				SettingUtil.setLong(SettingActivity.this, "mens_period", to + 1);
				_settingItems.get(0).value = items[to];
			}
		};
		
		// The stored count must lie between 1 and the array length; a stored 28 selects position
		// 27.
		int index = (int)SettingUtil.getLong(this, "mens_period", CalendarAdapter.DEFAULT_MENS_PERIOD);
		
		_settingItems.get(0).value = items[index - 1];
		
		// The dialog writes each wheel move at once; closing it refreshes the list and notifies
		// MainApp.
		Dialog dlg = makeDialog(items, index - 1, listener, DIALOG_PERIOD_ID);

		dlg.show();
	}
	
	public void onClickCellMensDuration(View v)
	{
		// Same scheme as the cycle picker, for the "mens_duration" key and row 1.
		String[] items = new String[CalendarAdapter.SETTING_MENS_DURATION_END];

		for (int i=0; i<items.length; ++i)
		{
			if ( i == 0 )
				items[i] = String.format( ResTable.instance().getLocalizedString(R.string.fmt_day), i+1);
			else
				items[i] = String.format( ResTable.instance().getLocalizedString(R.string.fmt_days), i+1);
		}

		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int from, int to)
			{
				// Stores position plus one, so position 4 saves 5 days.
				SettingUtil.setLong(SettingActivity.this, "mens_duration", to + 1);
				_settingItems.get(1).value = items[to];
			}
		};
		
		int index = (int)SettingUtil.getLong(this, "mens_duration", CalendarAdapter.DEFAULT_MENS_DURATION);
		
		_settingItems.get(1).value = items[index - 1];
		
		Dialog dlg = makeDialog(items, index - 1, listener, DIALOG_DURATION_ID);

		dlg.show();
	}
	
	public void onClickCellMensAlarm(View v)
	{
		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int from, int to)
			{
				// Unlike the day pickers, the raw position is stored, since it indexes
				// mens_alarm_time_desc.
				SettingUtil.setLong(SettingActivity.this, "mens_alarm_time", to);
				_settingItems.get(2).value = mens_alarm_time_desc[to];
			}
		};
		
		int index = (int)SettingUtil.getLong(this, "mens_alarm_time", 0L);
		
		_settingItems.get(2).value = mens_alarm_time_desc[index];
		
		// Hour labels 0 through 23; the wheel position equals the stored hour.
		String[] items2 = new String[24];
		for (int i=0; i<items2.length; ++i)
			items2[i] = String.format( ResTable.instance().getLocalizedString(R.string.fmt_hour), i );
		
		OnWheelChangedListener listener2 = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int from, int to)
			{
				// The hour is saved but no row shows it, so row 2 is left unchanged.
				SettingUtil.setLong(SettingActivity.this, "mens_alarm_time_hour", to);
			}
		};
		
		// An unset hour starts the wheel at 9.
		int index2 = (int)SettingUtil.getLong(this, "mens_alarm_time_hour", 9L);
		
		// The two-wheel variant: alarm time choice on the first wheel, hour on the second.
		Dialog dlg = makeDialog( mens_alarm_time_desc, items2, index, index2, listener, listener2, DIALOG_ALARM_ID );
		
		dlg.show();
	}
		
	public void onClickCellMensAlarmMessage(View v)
	{
		// Builds a dialog with four radio choices: choice 0 is a custom text typed in the edit
		// field, choices 1 to 3 show stored preset messages.
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.dialog_alarm_message, (ViewGroup)findViewById(R.id.dialog_root));
        final EditText editText = (EditText) layout.findViewById(R.id.editView1);
        
        editText.setHint(ResTable.instance().getLocalizedString( R.string.setting_enter_alarm_message_hint ));
	    
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(true).setView(layout);
        
        final AlertDialog dialog = adb.create();
        
        // views[0] is the edit field; the others are read-only text views for the presets.
        final View[] views = { layout.findViewById(R.id.editView1),
        					   layout.findViewById(R.id.textView2),
        					   layout.findViewById(R.id.textView3),
        					   layout.findViewById(R.id.textView4) };
        
        // The buttons are made mutually exclusive by hand below, using each button's tag as its
        // choice number.
        final RadioButton[] radioButtons = { (RadioButton)layout.findViewById(R.id.radioButton1),
				 							 (RadioButton)layout.findViewById(R.id.radioButton2),
				 							 (RadioButton)layout.findViewById(R.id.radioButton3),
				 							 (RadioButton)layout.findViewById(R.id.radioButton4) };
	     
        Button btn = (Button)layout.findViewById(R.id.btnCancel);
        
        btn.setText(ResTable.instance().getLocalizedString( R.string.close ));
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
        });
        
        
        // Closing by the button, back key or outside tap refreshes rows and tells MainApp the
        // alarm setting changed.
        dialog.setOnDismissListener(new OnDismissListener()
        {
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				reloadData();
				((MainApp)getApplication()).onAlarmSettingChanged();
			}        	
        });
        
        // Same view as editText and views[0]; it is seeded with the saved custom text before the
        // watcher is added, so seeding triggers no store.
        final EditText et = (EditText) layout.findViewById(R.id.editView1);
        et.setText( SettingUtil.getString(this, "mens_alarm_message_custom") );
        et.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// A change that starts at offset 0 and inserts nothing is any deletion from the
				// front: clearing the field or removing the first character. It moves the
				// selection to option 1, stores that choice and blanks the stored custom text.
				// afterTextChanged then stores whatever text remains.
				if ( (start == 0) && (after == 0) )
				{
					radioButtons[0].setChecked(false);
					radioButtons[1].setChecked(true);
					_lastIndex = 1;
					SettingUtil.setLong(SettingActivity.this, "mens_alarm_message_index", _lastIndex);
					
					SettingUtil.setString(SettingActivity.this, "mens_alarm_message_custom", "");
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit saves the whole current text, so the stored custom message always
				// matches the field.
				SettingUtil.setString(SettingActivity.this, "mens_alarm_message_custom", s.toString());
			}
        });				
        
        // Selects which radio button starts checked.
        int nMessageIndex = (int)SettingUtil.getLong(this, "mens_alarm_message_index");
        
        // Set the values in the TextView's
		for(int i = 0; i < views.length; ++i){
			// Preset i reads key "mens_alarm_message_i", so choices 1, 2 and 3 use keys ending in
			// 1, 2 and 3.
			if (i != 0)
			{
				((TextView)views[i]).setText(
					SettingUtil.getString(this, String.format("mens_alarm_message_%d", i)));
			}
			
			// The tag carries the choice number into the shared click logic below.
			radioButtons[i].setTag(i);
			radioButtons[i].setChecked(i == nMessageIndex);
			radioButtons[i].setOnClickListener( 
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						RadioButton rb = (RadioButton) v;
						
						// Acts only when the tap left the button checked; all others are then
						// unchecked.
						if (rb.isChecked())
						{
							int index = (Integer)rb.getTag();
								
							for (int i=0; i<radioButtons.length; ++i)
								radioButtons[i].setChecked( index == i );
							
							// The custom choice is accepted only when the field holds text, and
							// only this branch notifies MainApp at once; the other choices rely on
							// the dismiss listener.
							if (index == 0)
							{
								String s = ((EditText)views[0]).getText().toString();
								if (s.length() > 0)
								{
									SettingUtil.setLong(SettingActivity.this, "mens_alarm_message_index", index);
									
									_lastIndex = index;
									((MainApp)getApplication()).onAlarmSettingChanged();
								}
								else
								{
									// An empty custom text is refused and the check returns to the
									// last accepted choice, as kept in _lastIndex.
									rb.setChecked(false);
									radioButtons[_lastIndex].setChecked( true );
								}
							}
							else
							{
								// Preset choices are stored and remembered as the fallback for a
								// refused custom choice.
								SettingUtil.setLong(SettingActivity.this, "mens_alarm_message_index", index);
								_lastIndex = index;
							}
						} 
					}
				}
			);
		}        
		
		dialog.show();		
	}

	public void onClickCellUsePassword(View v)
	{
		// Flips the Boolean shown in row 4; the stored password decides it again at the next
		// reloadData.
		SettingItem item = _settingItems.get(4);
		item.value = ! ((Boolean)item.value);
		
		if ( ((Boolean)item.value).booleanValue() )
		{
			// Turning on shows the main activity's security layout, where the password is set; if
			// none gets stored, the next reload shows the row off again.
			MainActivity a = ((MainApp)getApplication()).getMainActivity();
			a._securityLayout.show(true);
		}
		else
		{
			// Turning off clears the stored password, tells observers it changed and queues a
			// settings reload.
			SettingUtil.setString(this, "security_password", "");
			NotificationCenter.instance().send("NotificationPasswordChange", "");
			NotificationCenter.instance().post("NotificationReloadSetting", null);
		}
	}

	/**
	 * Single wheel over the six prediction labels, storing the raw position for row 5.
	 */
	public void onClickCellPredictMethod(View v)
	{
		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int from, int to)
			{
				SettingUtil.setLong(SettingActivity.this, "mens_term_for_average", to);
				
				String s = mens_term_for_average_desc[to];
				_settingItems.get(5).value = s;
			}
		};
		
		// Defaults to 1 when unset and must stay between 0 and 5 to index the labels.
		int index = (int)SettingUtil.getLong(this, "mens_term_for_average", 1L);
		_settingItems.get(5).value = mens_term_for_average_desc[index]; 
		
		Dialog dlg = makeDialog(mens_term_for_average_desc, index, listener, DIALOG_PREDICT_METHOD_ID);

		dlg.show();
	}
		
	/**
	 * Asks for confirmation before wiping all calendar data.
	 */
	public void onClickCellDataDelete(View v)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final ResTable rt = ResTable.instance();

		alert.setMessage(rt.getLocalizedString(R.string.setting_desc_initialize));
		
		alert.setPositiveButton(rt.getLocalizedString(R.string.delete), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Deletes through CalendarAdapter, then confirms with a short toast.
				CalendarAdapter.instance().deleteAll();
				
				Toast.makeText(SettingActivity.this, 
							   rt.getLocalizedString(R.string.setting_success_initialize), 
						       Toast.LENGTH_SHORT).show();
			}
		});

		// Cancel does nothing beyond closing the alert.
		alert.setNegativeButton(rt.getLocalizedString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.show();
	}
	
	public void onClickCellDataRestore(View v)
	{
		// Restores only when a backup exists; otherwise the tap has no effect.
		if ( CalendarAdapter.instance().hasBackupData())
		{
			CalendarAdapter.instance().restoreData(this);
		}
	}
	
	public void onClickCellDataSend(View v)
	{
		ResTable rt = ResTable.instance();
		
		// With no data there is nothing to export, so a toast explains and nothing is sent.
		if ( CalendarAdapter.instance().hasData() == false)
		{
			Toast.makeText(this, rt.getLocalizedString(R.string.setting_tranfter_no_data), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String filePath = null;
		
		// saveXML returns the written file's path, or null, which leads to the branch that sends
		// without an attachment.
		if ((filePath = CalendarAdapter.instance().saveXML("mcalendar.xml")) != null)
		{
			// Kept so onActivityResult can delete the exported file later.
			_sendEmailTempFilePath = filePath;
			try
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        sendIntent.setType("text/xml");
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MCalendar");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, rt.getLocalizedString(R.string.setting_send_title));
		        
		        File f = new File(filePath);
		        
		        // The file is attached, and its path added as an extra, only when it holds bytes.
		        if (f.length() > 0)
		        {
			        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		        	sendIntent.putExtra("filepath", filePath); 
		        }
		        
		        // 65280 is the request code that onActivityResult matches to schedule the file's
		        // deletion.
		        startActivityForResult(Intent.createChooser(sendIntent, rt.getLocalizedString(R.string.send)), 65280);
		    }
			catch(Exception e)
			{
				e.printStackTrace();
		    }
		}
		else
		{
			try
			{			
		        // Fallback when no file was written: the same chooser opens with only a subject.
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        sendIntent.setType("text/xml");
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MCalendar");
		        
		        startActivityForResult(Intent.createChooser(sendIntent, rt.getLocalizedString(R.string.send)), 65280);
		    }
			catch(Exception e)
			{
				e.printStackTrace();
		    }
		}
	}
	
	public void onSelectLanguage(View v)
	{
        // Builds a language list whose first entry is the system language, followed by the other
        // supported languages, each shown by its display name in the default locale.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_lang);
        dialog.setCanceledOnTouchOutside(false);
 
        Button btnCancel 	= (Button) dialog.findViewById(R.id.btnCancel);
        ListView listLangs  = (ListView) dialog.findViewById(R.id.listLangs);
        
        ArrayList<String> nameList = new ArrayList<String>();
        
        final ArrayList<Integer> indexList = new ArrayList<Integer>();
        
        int iSel = -1;
        
        // add system lang
        String sysLang = ResTable.instance().getSystemLang();
        // Only the language code is used, so display names carry no region.
        Locale loc = new Locale(sysLang);
        nameList.add( loc.getDisplayLanguage() );
        // indexList maps list positions to ResTable language indices; with supported languages A,
        // B, C and system language B, the names read B, A, C and indexList holds 1, 0, 2.
        indexList.add( Integer.valueOf( ResTable.instance().getLangIndex(sysLang) ));
         
        // add other langs 
        for (int i=0; i<ResTable.instance().getSupportedLangCount(); ++i)
        {
        	String lang = ResTable.instance().getLangName(i); 
        	// The system language is skipped here since it was already added first.
        	if ( sysLang.equalsIgnoreCase(lang) == false)
        	{
        		loc = new Locale(lang);
        		nameList.add( loc.getDisplayLanguage() );
	            indexList.add( i );
        	}
        }
        
        // get current lang
        String curLang = ResTable.instance().getLang();
        // Finds the current language's list position to check it.
        int iCurIndex = ResTable.instance().getLangIndex(curLang);
        
        // get selection index
        for ( int i=0; i<indexList.size(); ++i )
        {
        	// The Integer is unboxed for the compare, so equal indices match.
        	if ( indexList.get(i) == iCurIndex )
        	{
        		iSel = i;
        		break;
        	}
        }
                
        // bind array
        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, nameList);
        listLangs.setAdapter(langAdapter);	
        
        listLangs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // If the current language is not in the list, nothing is checked.
        if ( iSel != -1 )
        	listLangs.setItemChecked(iSel, true);
        
        listLangs.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Converts the tapped position back to ResTable's index before changing language.
				int selected = indexList.get(position).intValue();
				String lang = ResTable.instance().getLangName( selected );
	            ResTable.instance().changeLang( lang );
	            dialog.dismiss();
			}
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
        });
 
        dialog.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the chooser started by onClickCellDataSend uses this request code.
		if(requestCode == 65280)
		{
			// Created on the main thread here, so the deletion runs on that thread when the timer
			// fires.
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					if ( _sendEmailTempFilePath != null )
					{
						File f = new File(_sendEmailTempFilePath);
						f.delete();
					}
				}
			};

			// The timer task cancels its timer first so the timer thread ends after this single
			// run.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask()
			{
				public void run()
				{
					timer.cancel();
					if ( handler != null )
						handler.sendEmptyMessage(0);
				}
			};
			
			// The exported file stays for 10000 ms after the result arrives, then is deleted.
			timer.schedule(tt, 10000);			
		}
	}
	
	/**
	 * Called for the "NotificationReloadSetting" message registered in onCreate, including the one
	 * posted when the passcode is turned off.
	 */
	public void notificationReloadSetting(Object userInfo)
	{
		reloadData();
	}
	
	@Override
	public void notificationLocaleChanged(Object userInfo)
	{
		// Only passes the call on to BaseActivity.
		super.notificationLocaleChanged(userInfo);
	}
	
	/*
	 * Class
	 */
	public class SettingItem
	{
		/**
		 * Title is the row label; value is a display String, a Boolean for the passcode row, or
		 * null for rows with no value.
		 */
		public String	title = null;
		public Object	value = null;
		/**
		 * The handler taking a View, found by name in buildItems.
		 */
		public Method	onClickMethod = null;
		public View		view = null;
		
		public SettingItem(String title, Object value, Method onClickMethod)
		{
			this.title = title;
			this.value = value;
			this.onClickMethod = onClickMethod;
		}
	}
	
	// Attributes
	ArrayList<SettingItem> 	_settingItems;
	/**
	 * Path of the last exported file, read when the chooser returns.
	 */
	private String			_sendEmailTempFilePath = "";
	/**
	 * The last accepted alarm message choice, used to undo a refused custom choice; reloadData
	 * resets it from storage with default 1.
	 */
	int						_lastIndex;
	
	/*
	 * Methods
	 */
	private void reloadData()
	{
		try
		{
			// The passcode row shows on exactly when a non-empty password is stored.
			String password = SettingUtil.getString(this, "security_password", "");		
			SettingItem item = _settingItems.get(4);
			item.value = password.length() > 0;
			
			_lastIndex = (int)(SettingUtil.getLong(this, "mens_alarm_message_index", 1L));
			
			((ArrayAdapter)_listView.getAdapter()).notifyDataSetChanged();
		}
		catch (Exception e)
		{
			// Any failure, such as calling before the list is built, is only printed and leaves
			// the rows as they were.
			e.printStackTrace();
		}
	}
	
	/*
	 * Helper Methods
	 */
	private Dialog makeDialog(String[] items, int selectIndex, OnWheelChangedListener changedListener, int dialogID)
	{
		// Builds, but does not show, a single-wheel picker dialog; the caller shows it.
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.dialog_picker, (ViewGroup)findViewById(R.id.dialog_root));
        
        // Creating alert dialog
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        
        adb.setCancelable(true).setView(layout);
        
        // Setup Wheel View
        WheelView wheel = (WheelView)layout.findViewById(R.id.wheelView);
        // Five visible rows with 22-point text, the same as the two-wheel picker.
        wheel.setVisibleItems(5);
        
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, items);
        adapter.setTextSize(22);
        
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(selectIndex);
        // A changing listener fires on each move, so the value is saved before the dialog closes
        // and cancelling does not undo it.
        wheel.addChangingListener( changedListener );

        // Setup Button
        Button btn = (Button)layout.findViewById(R.id.btnWheelCancel);
        // The close button carries the dialog id as its tag.
        btn.setTag(Integer.valueOf(dialogID));
        btn.setText(ResTable.instance().getLocalizedString( R.string.close ));
        
        final AlertDialog dialog = adb.create();
        
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
        });
        
        // Any close, including back or an outside tap since the dialog is cancelable, refreshes
        // rows and tells MainApp the alarm setting changed.
        dialog.setOnDismissListener(new OnDismissListener()
        {
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				reloadData();
				((MainApp)getApplication()).onAlarmSettingChanged();
			}        	
        });
        
		return dialog;
	}
	
	
	/**
	 * Same as the single-wheel picker, with a second wheel and its own labels, start position and
	 * listener.
	 */
	private Dialog makeDialog(String[] items, String[] items2, int selectIndex, int selectIndex2, OnWheelChangedListener changedListener, OnWheelChangedListener changedListener2, int dialogID)
	{
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.dialog_picker2, (ViewGroup)findViewById(R.id.dialog_root));
        
        // Creating alert dialog
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        
        adb.setCancelable(true).setView(layout);
        
        // Setup Wheel View
        WheelView wheel = (WheelView)layout.findViewById(R.id.wheelView);
        wheel.setVisibleItems(5);

        // The second wheel is set up like the first but saves through its own listener.
        WheelView wheel2 = (WheelView)layout.findViewById(R.id.wheelView2);
        wheel2.setVisibleItems(5);
          
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, items);
        adapter.setTextSize(22);
        
        wheel.setViewAdapter(adapter);

        wheel.setCurrentItem(selectIndex);
        wheel.addChangingListener( changedListener );
        
        ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String>(this, items2);
        adapter1.setTextSize(22);

        wheel2.setViewAdapter(adapter1);
        wheel2.setCurrentItem(selectIndex2);
        wheel2.addChangingListener( changedListener2 );        

        // Setup Button
        Button btn = (Button)layout.findViewById(R.id.btnWheelCancel);
        btn.setTag(Integer.valueOf(dialogID));
        btn.setText(ResTable.instance().getLocalizedString( R.string.close ));

        final AlertDialog dialog = adb.create();
        
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
        });
        
        // Closing runs the same refresh and MainApp notification as the single-wheel picker.
        dialog.setOnDismissListener(new OnDismissListener()
        {
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				reloadData();
				((MainApp)getApplication()).onAlarmSettingChanged();
			}        	
        });
        
		return dialog;
	}	
}

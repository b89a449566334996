/*
 * Binds a list of DaySection spans to rows in reverse order, so the last section in the list
 * appears first. Each row shows the begin date, the inclusive length in days and the gap to the
 * following section; the newest section shows the predicted period from CalendarAdapter instead.
 * The delete button forwards clicks to the hosting activity by reflection. setEditMode decides
 * whether that button is visible from the next bind on.
 */
package com.velbevan.mcalendarglb.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velbevan.mcalendarglb.R;
import com.velbevan.mcalendarglb.localization.ResTable;

import java.lang.reflect.Method;
import java.util.List;

public class MensListAdapter extends ArrayAdapter<DaySection> {

	/**
	 * Read only in getView, so the list must be redrawn after setEditMode for the buttons to
	 * appear or hide.
	 */
	private boolean _editMode = false;
	
	public MensListAdapter(Context context, int resource, int textViewResourceId,
			List<DaySection> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
		{
			// The context must be an Activity, and the click only reaches the activity if it
			// declares a public onClickDelete(View); otherwise the failure is logged.
			LayoutInflater vi = (LayoutInflater)((Activity)this.getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.mens_list_cell, null);		
			
			Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
			// Attached once per inflated view, and recycled views keep it. The button's tag, reset
			// on every bind, tells the activity which item to delete.
			btnDelete.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// forward the click to the hosting activity's onClickDelete(View)
					try
					{
						Method method = getContext().getClass().getMethod("onClickDelete", new Class[]{View.class});
						method.invoke(getContext(), btnDelete);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});	
		}
		if (v != null)
		{
			// items are shown newest first
			int inverse_pos = getCount() - position - 1;
			int indexNext = inverse_pos + 1;
			DaySection day = getItem(inverse_pos);
			TextView textDate = (TextView)v.findViewById(R.id.textDate);
			TextView textDuration = (TextView)v.findViewById(R.id.textDuration);
			TextView textPeriod = (TextView)v.findViewById(R.id.textPeriod);
			Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
			
			CalendarAdapter ca = CalendarAdapter.instance();
			// One-element arrays receive the outputs of nextMensPredictionDay; only the period is
			// read here.
			Integer[] periodOut = {0};
			Long[] enableDay = {(long) -1};
			Long[] lastEnableDay = {(long) -1};
			ca.nextMensPredictionDay(periodOut, enableDay, lastEnableDay);
			int period = periodOut[0];
			ResTable resTable = ResTable.instance();		
			textDate.setText(DayUtil.toString(day.beginDay));
		
			// One is added because both end days count, so a section ending 4 days after its begin
			// shows 5 days. endDay must be set.
			int lenDay = DayUtil.dayLength(day.beginDay, day.endDay);
			String fmt;
			if (lenDay + 1 <= 1)
				fmt = resTable.getLocalizedString(R.string.fmt_day);
			else
				fmt = resTable.getLocalizedString(R.string.fmt_days);
			textDuration.setText(String.format(fmt, lenDay+1));
			
			// At position 1 of 5, item 3 is measured to item 4, counting days from this begin to
			// the next section's begin.
			if (indexNext >= 0 && indexNext < getCount())
			{
				DaySection nextSection = getItem(indexNext);
				int lenNextDay = DayUtil.dayLength(day.beginDay, nextSection.beginDay);
				if (lenNextDay <= 1)
					fmt = resTable.getLocalizedString(R.string.fmt_day);
				else
					fmt = resTable.getLocalizedString(R.string.fmt_days);
				textPeriod.setText(String.format(fmt, lenNextDay));
			}
			else
			{
				// A zero averaging setting shows the period with the plain formats, and any other
				// value uses the average formats.
				if (ca._setting_mens_term_for_average == 0)
				{
					if (period <= 1)
						fmt = resTable.getLocalizedString(R.string.fmt_day);
					else
						fmt = resTable.getLocalizedString(R.string.fmt_days);
					textPeriod.setText(String.format(fmt, period));
				}
				else
				{
					if (period <= 1)
						fmt = resTable.getLocalizedString(R.string.fmt_avg_day);
					else
						fmt = resTable.getLocalizedString(R.string.fmt_avg_days);
					textPeriod.setText(String.format(fmt, period));
				}
			}
			btnDelete.setVisibility(_editMode ? View.VISIBLE:View.INVISIBLE);
			// Tagged with the underlying index rather than the on-screen position, so
			// onClickDelete can read it back from the button.
			btnDelete.setTag(inverse_pos);
		}
		return v;
	}	
	
	public void setEditMode(boolean edit)
	{
		_editMode = edit;
	}
}

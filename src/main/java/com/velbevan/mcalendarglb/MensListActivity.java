/*
 * Shows the stored periods from CalendarAdapter in a list, with the next predicted period day
 * above it. The list adapter is built over getPeriods(). Edit mode switches the adapter and every
 * delete button on screen. A delete removes that period, recomputes the label and refreshes the
 * list. onPause saves the adapter, so deletions persist once the screen leaves the foreground.
 * onLocaleChanged re-reads the title-bar and label texts from ResTable.
 */
package com.velbevan.mcalendarglb;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.MensListAdapter;
import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.evvevia.widget.TitleBar;
import com.evvevia.widget.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MensListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ILocaleChanger  {
	XListView _listView;
	MensListAdapter _adapter;
	TextView _textNextMensDay;
	
	/**
	 * All lookups share one try, so a missing view or string is printed and the texts after it
	 * stay as they were.
	 */
	@Override
	public void onLocaleChanged(ILocaleChanger localeChanger)
	{
		try
		{
			TitleBar tb = (TitleBar)findViewById(R.id.titleBarMensList);
			ResTable rt = ResTable.instance();
			tb.setTitleText(rt.getLocalizedString(R.string.menslist_title));
			tb.setLeftButtonText(rt.getLocalizedString(R.string.back));
			tb.setRightButtonText(rt.getLocalizedString(R.string.edit));
			
			TextView labelTitle = (TextView)findViewById(R.id.labelTitle);
			labelTitle.setText(rt.getLocalizedString(R.string.menslist_next_predict));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mens_list_activity);

		_textNextMensDay = (TextView) findViewById(R.id.textNextMensDay);
		_listView = (XListView) findViewById(R.id.listMens);

		_adapter = new MensListAdapter(this, R.layout.mens_list_cell, 0, CalendarAdapter.instance().getPeriods());

		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);

		setLables();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		CalendarAdapter.instance().save();
	}
	
	/**
	 * Starts off and is toggled only by onClickEdit, which passes it to both the adapter and the
	 * buttons.
	 */
	boolean _editMode = false;
	
	/**
	 * Hides the delete button on every visible row, then shows it on the clicked row only when the
	 * list reports pendingFliping. Edit mode is not consulted here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setDeleteButtonVisible(false);

		Button btnDelete = (Button)view.findViewById(R.id.btnDelete);

		if (_listView.pendingFliping)
			btnDelete.setVisibility(View.VISIBLE);
		else
			btnDelete.setVisibility(View.INVISIBLE);
	}

	/**
	 * A null prediction shows a localized prompt to enter a period in place of the date. Otherwise
	 * the date is formatted with the device's long date format.
	 */
	public void setLables() {
		CalendarAdapter ca = CalendarAdapter.instance();

		Calendar next = ca.nextMensPredictionDay(null, null, null);
		
		ResTable rt = ResTable.instance();

		try {
			if (next != null) {
				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);

				((SimpleDateFormat) dateFormat).toLocalizedPattern();
				String s1 = dateFormat.format(next.getTime());

				_textNextMensDay.setText(s1);
			} else {
				_textNextMensDay.setText(rt.getLocalizedString(R.string.menslist_input_period));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Covers only the child views attached to the list, which are the rows on screen. The try
	 * wraps just the text lookup, so a missing string still lets the visibility change.
	 */
	public void setDeleteButtonVisible(boolean visible) {
		for (int i = 0; i < _listView.getChildCount(); i++) {
			Button btnDelete = (Button) _listView.getChildAt(i).findViewById(R.id.btnDelete);

			try
			{
				btnDelete.setText(ResTable.instance().getLocalizedString(R.string.del));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			btnDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void onClickPrev(View view) {
		finish();
	}

	public void onClickEdit(View view) {
		_editMode = !_editMode;

		_adapter.setEditMode(_editMode);
		setDeleteButtonVisible(_editMode);
	}

	/**
	 * The clicked view's tag must hold the row position as an Integer. A missing or different tag
	 * throws, is printed, and nothing is deleted. setLables runs again so the label reflects the
	 * data after the deletion.
	 */
	public void onClickDelete(View view) {
		try {
			int pos = ((Integer) view.getTag()).intValue();

			CalendarAdapter.instance().deletePeriod(pos);
			setLables();
			_adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

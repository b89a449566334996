/*
 * Renders settings rows whose value type picks the control: a String shows as text, a Boolean as
 * an On/Off button, and null or any other type shows neither. Non-Boolean rows react to clicks on
 * the whole cell, and Boolean rows only on the button. Both paths look up the item from the
 * clicked view's position tag and pass that view to the item's onClickMethod.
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
import com.velbevan.mcalendarglb.SettingActivity;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingActivity.SettingItem>{
		
	public SettingAdapter(Context context, int resource,
			List<SettingActivity.SettingItem> objects) {
		super(context, resource, objects);	
	}
	
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View vi = convertView;
		if (vi == null) 		
			vi = ((LayoutInflater) ((Activity)getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.setting_cell, null);
		
		TextView textTitle = (TextView)vi.findViewById(R.id.textTitle);
		TextView textValue = (TextView)vi.findViewById(R.id.textValue);
		Button btnBoolean = (Button)vi.findViewById(R.id.btnBoolean);
		
		SettingActivity.SettingItem item = getItem(position);
		
		
		textTitle.setText(item.title);
		
		// Both controls are hidden first because a recycled view may still show the previous row's
		// control.
		textValue.setVisibility(View.INVISIBLE);
		btnBoolean.setVisibility(View.INVISIBLE);
		
		if(item.value != null){
			// Exact class comparison picks the control; a value of another type leaves both
			// controls hidden.
			if(item.value.getClass() == String.class){
				textValue.setVisibility(View.VISIBLE);
				String t = (String)(item.value);
				textValue.setText(t);
			}
			else if(item.value.getClass() == Boolean.class){
				btnBoolean.setVisibility(View.VISIBLE);
				btnBoolean.setText(((Boolean)(item.value)) ? "On" : "Off");
			}
		}
		
		
		View settingCellFrame = vi.findViewById(R.id.settingCellFrame);
		// Tags hold the position so the listeners can fetch the current item at click time instead
		// of keeping it.
		settingCellFrame.setTag(Integer.valueOf(position));
		
		btnBoolean.setTag(Integer.valueOf(position));
		
		// the item's click method is invoked reflectively on the hosting activity
		if(item.value == null || item.value.getClass() != Boolean.class){
			settingCellFrame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int nidx = (Integer)arg0.getTag();
					SettingActivity.SettingItem item = getItem(nidx);
					
					try {
						// The clicked view is passed as the single argument; any reflection
						// failure is printed and ignored.
						item.onClickMethod.invoke(getContext(), arg0);
					}catch(Exception e){
						e.printStackTrace();
					}				
				}
			});
		}
		else {
			// Clears a listener left on a recycled cell by an earlier non-Boolean row, so only the
			// button responds.
			settingCellFrame.setOnClickListener(null);
			btnBoolean.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					int nidx = (Integer)arg0.getTag();
					SettingActivity.SettingItem item = getItem(nidx);
					
					try {
						item.onClickMethod.invoke(getContext(), arg0);
					}catch(Exception e){
						e.printStackTrace();
					}				
				}
			});
		}
		
		return vi;
	}	
}

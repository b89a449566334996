package com.evvevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

public class XListView extends ListView {
	ProgressBar _progStatus;
	
	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_progStatus = new ProgressBar(context);
		this.addView(_progStatus);
	}
	
	/**
	 * Shows the progress bar. stopProgress uses GONE, so a hidden bar takes no space.
	 */
	public void startProgress(){
		_progStatus.setVisibility(View.VISIBLE);
	}
	public void stopProgress(){
		_progStatus.setVisibility(View.GONE);
	}

}

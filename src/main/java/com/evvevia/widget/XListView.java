package com.evvevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

public class XListView extends ListView {
	ProgressBar _progStatus;
	GestureDetector _gestureDetector;
	
	/**
	 * Set by a horizontal fling over a row, which then clicks that row. It stays set for the
	 * list's own click at the end of the same touch and is cleared by the next ACTION_DOWN.
	 */
	public boolean pendingFliping = false;
	
	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_progStatus = new ProgressBar(context);
		// A ListView takes no children through addView, and every child must be a row, so the bar
		// is drawn in the overlay, centred by onLayout, between startProgress and stopProgress.
		_progStatus.setVisibility(View.GONE);
		getOverlay().add(_progStatus);
		
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int position = e1 == null ? INVALID_POSITION : pointToPosition((int)e1.getX(), (int)e1.getY());
				if (position == INVALID_POSITION || Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				
				pendingFliping = true;
				performItemClick(getChildAt(position - getFirstVisiblePosition()), position, getItemIdAtPosition(position));
				return true;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			pendingFliping = false;
		_gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		_progStatus.measure(0, 0);
		int w = _progStatus.getMeasuredWidth(), h = _progStatus.getMeasuredHeight();
		_progStatus.layout((r - l - w) / 2, (b - t - h) / 2, (r - l + w) / 2, (b - t + h) / 2);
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

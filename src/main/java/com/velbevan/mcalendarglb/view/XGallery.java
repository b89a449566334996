package com.velbevan.mcalendarglb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Gallery that moves one page per fling. pendingAction stays true until the page reached is
 * centred, then delegate.onItmeSelected reports it.
 */
public class XGallery extends Gallery {
	public static interface XGalleryDelegate {
		void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		void onItmeSelected(int position);
	}
	public XGalleryDelegate delegate;
	public boolean pendingAction = false;
	
	int _downPosition;
	
	/**
	 * The Gallery reports no end of its movement, so this polls until the selected page is
	 * centred. At the start of a fling the page is still off centre by the drag.
	 */
	Runnable _checkMoveEnd = new Runnable() {
		public void run() {
			View v = getSelectedView();
			int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
			if (v != null && getWidth() > 0 && v.getLeft() + v.getWidth() / 2 != center) {
				postDelayed(this, 50);
				return;
			}
			pendingAction = false;
			if (delegate != null)
				delegate.onItmeSelected(getSelectedItemPosition());
		}
	};
	
	public XGallery(Context context) {
		super(context);
	}
	
	public XGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	float _downX;
	
	/**
	 * The month tiles take every touch for their taps, so the Gallery sees the down here and takes
	 * the touch over once it moves sideways past the touch slop, to page on the drag or fling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_downX = ev.getX();
			onTouchEvent(ev);
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - _downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		_downPosition = getSelectedItemPosition();
		return super.onDown(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (delegate != null)
			delegate.onScroll(e1, e2, distanceX, distanceY);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	/**
	 * The neighbour of the page under the finger's down is the target, however far the drag went.
	 * A laid-out neighbour next to the selection scrolls in; otherwise the page is set at once. When
	 * the drag already selected it, or there is none, the Gallery's own settling on ACTION_UP
	 * centres the selected page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int target = _downPosition + (velocityX > 0 ? -1 : 1);
		int selected = getSelectedItemPosition();
		pendingAction = true;
		
		if (target >= 0 && target < getCount() && target != selected) {
			if (getChildAt(target - getFirstVisiblePosition()) == null || Math.abs(target - selected) != 1
					|| !onKeyDown(target < selected ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null))
				setSelection(target, true);
		}
		
		removeCallbacks(_checkMoveEnd);
		post(_checkMoveEnd);
		return true;
	}
}

// Stand-in for the kankan wheel widget library's WheelView (not the original code).
// It is the framework's NumberPicker showing the adapter's texts for indexes 0..n-1.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends NumberPicker {
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Picked by turning only; the text field is not edited.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChangingListeners(oldVal, newVal);
			}
		});
	}

	/**
	 * NumberPicker always shows three rows, so the requested row count is not applied.
	 */
	public void setVisibleItems(int count) {
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		int count = adapter.getItemsCount();
		String[] texts = new String[count > 0 ? count : 1];
		texts[0] = "";
		for (int i = 0; i < count; i++)
			texts[i] = adapter.getItemText(i);

		// The old texts are dropped first so that a shorter list fits the new range.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
		setWrapSelectorWheel(false);

		if (adapter.getTextSize() > 0)
			setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter.getTextSize(),
					getResources().getDisplayMetrics()));

		// NumberPicker sizes itself to the text on show; the widest label must fit whichever shows.
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof EditText) {
				EditText input = (EditText) getChildAt(i);
				float widest = 0;
				for (String text : texts)
					widest = Math.max(widest, input.getPaint().measureText(text));
				setMinimumWidth((int) Math.ceil(widest) + input.getTotalPaddingLeft() + input.getTotalPaddingRight()
						+ getPaddingLeft() + getPaddingRight());
			}
	}

	/**
	 * Selects the item; the listeners hear it when the index changes.
	 */
	public void setCurrentItem(int index) {
		int old = getValue();
		setValue(index);
		int now = getValue();
		if (now != old)
			notifyChangingListeners(old, now);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, oldValue, newValue);
	}
}

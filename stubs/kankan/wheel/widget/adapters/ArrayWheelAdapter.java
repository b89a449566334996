// Stand-in for the kankan wheel widget library's ArrayWheelAdapter (not the original code).
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Holds the items a WheelView shows; each item is shown as its toString().
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;
	private int textSize = 0;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	/**
	 * Text size in sp. 0 keeps the picker's own size.
	 */
	public void setTextSize(int size) {
		textSize = size;
	}

	public int getTextSize() {
		return textSize;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount() || items[index] == null)
			return "";
		return items[index].toString();
	}
}

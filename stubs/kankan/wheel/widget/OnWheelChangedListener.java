// Stand-in for the kankan wheel widget library's OnWheelChangedListener (not the original code).
package kankan.wheel.widget;

/**
 * Hears a WheelView's current item change from oldValue to newValue (both are item indexes).
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

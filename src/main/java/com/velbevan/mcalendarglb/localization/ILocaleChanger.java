/*
 * Declares a single callback, onLocaleChanged, that receives an ILocaleChanger instance.
 */
package com.velbevan.mcalendarglb.localization;

public interface ILocaleChanger {
	public void onLocaleChanged(ILocaleChanger instance);
}

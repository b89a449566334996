/*
 * Subtype of MensDay adding no behavior, so it draws imageMens identically.
 */
package com.velbevan.mcalendarglb.data.day;

public class MensEndDay extends MensDay {
	private static final long serialVersionUID = 4969209259810439500L;
}

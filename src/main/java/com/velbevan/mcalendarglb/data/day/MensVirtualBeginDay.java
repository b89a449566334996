/*
 * Subtype of MensBeginDay adding no behavior; it draws and weighs as MensDay.
 */
package com.velbevan.mcalendarglb.data.day;

public class MensVirtualBeginDay extends MensBeginDay {
	private static final long serialVersionUID = 6125353460911502205L;
}

/*
 * Subtype of MensDay with no overrides, so it draws imageMens identically.
 */
package com.velbevan.mcalendarglb.data.day;

public class MensBeginDay extends MensDay {
	private static final long serialVersionUID = -6625734922798926084L;
}

/*
 * Subtype of MensBeginDay that adds no behavior, so instances draw as MensDay does.
 */
package com.velbevan.mcalendarglb.data.day;

public class MensVirtualEndDay extends MensBeginDay {
	private static final long serialVersionUID = 7738047287504938321L;
}

/*
 * Compile-time constant switches. HomeActivity checks Globalization before it applies the
 * localized app-name title and the memo hint.
 */
package com.velbevan.mcalendarglb;

public class Features {

	public final static boolean Debug = false;
	
	public final static boolean Globalization = true;
	
	public final static boolean Adrib = false;
	
	public final static boolean EzAdSystem = true;

}

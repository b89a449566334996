package com.evvevia.util;

import android.content.Context;

/**
 * Converts between dp and pixels with the display density, rounded to the nearest pixel.
 */
public class PixelUtil {
	public static int PixelFromDP(Context context, int dp) {
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static int DPFromPixel(Context context, int pixel) {
		return (int)(pixel / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

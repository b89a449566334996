// Stand-in for the EzAdSystem ad SDK's AdUtil (not the original code).
package com.velbevan.ezadsystem.util;

import android.content.Context;
import android.util.TypedValue;

public class AdUtil {
	/**
	 * Converts dp to whole pixels for the context's screen density.
	 */
	public static int DP2PX(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}

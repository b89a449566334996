package com.bralatix.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {

	/**
	 * 座標変換<br>
	 * ただし、xTranslationがある場合、本来のView REC情報とのずれが生じている<br>
	 * そのため、translationを加味した座標でヒットテストを行う
	 */
	public static boolean hitTest(View v, int x, int y) {
		// Adding 0.5 before the cast rounds positive translations to the nearest pixel. Negative
		// ones are truncated toward zero after the shift.
		int tx = (int) (ViewCompat.getTranslationX(v)+0.5f);
		int ty = (int) (ViewCompat.getTranslationY(v)+0.5f);
		
		int left = v.getLeft() + tx;
		int right = v.getRight() + tx;
		int top = v.getTop() + ty;
		int bottom = v.getBottom() + ty;
		
		// Both edges are inclusive, so a point on the right or bottom edge counts as a hit.
		return (x >= left && x <= right && y >= top && y <= bottom);
	}
	
	public static boolean hitTest(View parent, View v, int x, int y) {
		int left = 0;
		int right = v.getWidth();
		int top = 0;
		int bottom = v.getHeight();
		
		while(true) {
			int tx = (int) (ViewCompat.getTranslationX(v)+0.5f);
			int ty = (int) (ViewCompat.getTranslationY(v)+0.5f);
			left += v.getLeft() + tx;
			right += v.getLeft() + tx;
			top += v.getTop() + ty;
			bottom += v.getTop() + ty;
			
			// Walks up the ancestors, adding each one's left/top and translation, and stops before
			// parent or when there is no parent.
			View p = (View) v.getParent();
			if (p == null || p == parent) {
				break;
			}
			v = p;
		}
		
		return (x >= left && x <= right && y >= top && y <= bottom);
	}
}

/*
 * Static helpers that place or grow android.graphics.Rect values, each returning a new Rect built
 * from the inputs.
 */
package com.evvevia.util;

import android.graphics.Rect;

public class RectUtil {
	
	// rc 영역 안에서 xr, yr 비율 위치에 rcClient 크기의 사각형을 배치한 좌표를 반환한다.
	public static Rect translationRect( Rect rc, Rect rcClient, double xr, double yr )
	{
		// The ratios scale the free space and are truncated toward zero: rc (0,0,100,50), a 20x10
		// client, xr 0.5 and yr 1 give start 40, top 40 and the result (40,40,60,50).
		int start = rc.left + ( int )((float)(rc.width() - rcClient.width()) * xr );
		int top = rc.top + (int) ((float)(rc.height()- rcClient.height() ) * yr );
		
		
		return new Rect( start, top, start + rcClient.width(), top + rcClient.height() );
	}
	
	public static Rect bottomRect( Rect rc, Rect rcClient )
	{
		// Centers horizontally and sits flush with the bottom edge; integer division drops an odd
		// leftover pixel.
		int start = rc.left + ( rc.width() - rcClient.width() )/2;
		int top = rc.top + (rc.height()- rcClient.height() ) ;
		
		
		
		return new Rect( start, top, start + rcClient.width(), top + rcClient.height() );
	}
	
	public static Rect inflateRect( Rect rc, int xx, int yy )
	{
		int left = rc.left - xx;
		int top = rc.top - yy;
		
		// Grows each side by xx and yy, so the width gains 2*xx; negative values shrink the
		// rectangle.
		return new Rect( left , top, left + rc.width()+ xx*2, top + rc.height() + yy*2 );
	}
}

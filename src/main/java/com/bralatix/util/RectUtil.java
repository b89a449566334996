/*
 * Static helpers that build a new Rect or RectF by aligning one rectangle inside another or by
 * growing one on every side.
 */
package com.bralatix.util;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtil {
		
	/**
	 * 座標のアライメントを行う
	 * @param rc 整列する基準の矩形
	 * @param rcClient 整列の結果出来る矩形のサイズ情報を持つ矩形
	 * @param xr X軸方向のアライメント 0=左揃え 1=右揃え
	 * @param yr Y軸方向のアライメント 0=上揃え 1=下揃え
	 * @return 計算された新しい矩形を返す。矩形のサイズはrcClientのサイズを引き継ぐ
	 */	
	public static Rect translationRect(Rect rc, Rect rcClient, double xr, double yr) {
		// xr scales the free horizontal space: with rc.left 0, rc width 100, client width 40 and
		// xr 0.5, x = 60*0.5 = 30, which gives left 30 and right 70.
		int	x = rc.left + (int)((float)(rc.width()-rcClient.width())*xr);
		int	y = rc.top + (int)((float)(rc.height()-rcClient.height())*yr);
		return new Rect(x,y,x+rcClient.width(),y+rcClient.height());
	}	
	
	public static Rect bottomRect(Rect rc, Rect rcClient) {
		int	x = rc.left + (rc.width()-rcClient.width())/2;
		int	y = rc.top + (rc.height()-rcClient.height());
		return new Rect(x,y,x+rcClient.width(),y+rcClient.height());
	}	
	
	/**
	 * Grows rc by xx on the left and right and by yy on the top and bottom; (10,10,30,30) with 5,5
	 * gives (5,5,35,35), and negative amounts shrink it.
	 */
	public static Rect inflateRect(Rect rc, int xx, int yy) {
		int y = rc.top-yy;
		int x = rc.left-xx;
		return new Rect(x,y,x+rc.width()+xx*2, y+rc.height()+yy*2);
	}
	
	public static RectF inflateRect(RectF rc, float xx, float yy) {
		float y = rc.top-yy;
		float x = rc.left-xx;
		return new RectF(x,y,x+rc.width()+xx*2, y+rc.height()+yy*2);
	}
}

/*
 * Keeps one shared LiveClient open while the reference count is positive: the first addRef() opens
 * it, and the release() reaching zero closes it.
 */
package com.evvevia.util;

import android.content.Context;

public class LiveCounter 
{
	static LiveCounter _liveCounter = new LiveCounter();
	
	private Context _context = null;
	private int _refCount = 0;
	private LiveClient _live = null;
	private LiveCounter() {}
	public static LiveCounter instance()
	{
		return _liveCounter;
	}
	public void setContext(Context context)
	{
		_context = context;
	}
	public void addRef()
	{
		_refCount++;
		if(_refCount > 0 && _live == null)
		{
			// setContext() must have run first, or getCategoryName() throws on the null context.
			_live = new LiveClient(getCategoryName());	
		}
	}
	public String getCategoryName()
	{
		return "android." + _context.getPackageName();	
	}
	public void release()
	{
		_refCount--;
		if(_refCount <= 0 && _live != null)
		{
			_live.close();
			_live = null;
		}
	}	
}

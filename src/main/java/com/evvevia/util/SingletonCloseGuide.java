/*
 * Holds one process-wide CloseGuide, created lazily by instance(), and forwards tryExit,
 * didTryExit and clear to it; setCloseGuide must be called first, or those calls throw
 * NullPointerException.
 */
package com.evvevia.util;

public class SingletonCloseGuide {
	private CloseGuide _closeGuide;
	static SingletonCloseGuide _instance;
	
	private SingletonCloseGuide()
	{
		
	}
	
	public void setCloseGuide( CloseGuide closeGuide )
	{
		_closeGuide = closeGuide;
	}
	
	public void tryExit()
	{
		_closeGuide.tryExit();
	}
	
	public boolean didTryExit()
	{
		return _closeGuide.didTryExit();
	}
	
	public void clear()
	{
		_closeGuide.clear();
	}
	
	public static SingletonCloseGuide instance()
	{
		if( _instance == null )
			_instance = new SingletonCloseGuide();
		
		return _instance;
	}
}

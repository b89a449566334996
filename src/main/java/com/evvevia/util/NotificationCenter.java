/*
 * Routes named notifications to registered objects by calling, through reflection, a public method
 * that takes one Object argument. addObserver and removeObserver maintain a map from each
 * notification name to a list of object/method pairs. send calls each listed method immediately on
 * the calling thread. post wraps each pair with the payload in a Message; a Handler later looks up
 * the method and calls it on the Handler's thread. All map access is guarded by the instance's own
 * lock, and one shared instance is built when the class is initialized.
 */
package com.evvevia.util;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationCenter{
	class Observer{
		public Observer( Object o, String m )
		{
			observer = o;
			methodName = m;
		}
		public Object observer;
		public String methodName;		
	};
	
	/**
	 * Carries one observer pair and its payload through a Message from post to the Handler.
	 */
	class NotificationObject{
		public NotificationObject( Observer o, Object ui )
		{
			observer = o;
			userInfo = ui;
		}
		public Observer observer;
		public Object userInfo;
	}
	
	private static NotificationCenter _notificationCenter = new NotificationCenter();
	
	private Handler _handler = null;
	private Map<String, ArrayList<Observer>> _observers = new HashMap<String, ArrayList<Observer>>();
	
	public static NotificationCenter instance()
	{
		return _notificationCenter;
	}
	
	public NotificationCenter()
	{
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// posted notifications are delivered there; for the shared instance that is the thread
		// that first initializes the class.
		_handler = new Handler()
        {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	        	NotificationObject ob = (NotificationObject)msg.obj;
	        	
	        	Class<? extends Object> observerClass = ob.observer.observer.getClass();
				Method m ;						
				try {
					// getMethod finds only public methods, inherited ones included, whose single
					// parameter is declared as Object; a missing method, or one that throws, is
					// printed and skipped.
					m = observerClass.getMethod(ob.observer.methodName, Object.class );
					m.invoke( ob.observer.observer, ob.userInfo );
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
        };
	}
	
	public void addObserver( String name, Object observer, String methodName )
	{
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get( name );
			if( obs == null )
			{
				obs = new ArrayList<Observer>();
				_observers.put(name, obs);
			}
			
			// Matching is by identity and ignores the method name, so a second registration of the
			// same object under the same name is dropped even if it names another method.
			for( int i=0;i<obs.size();i++ )
			{
				Observer ob = obs.get( i );
				if( ob.observer == observer )
				{
					return;
				}
			}
			
			obs.add( new Observer( observer, methodName ) );
			
		}		
	}
	
	public void removeObserver( String name, Object observer )
	{
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get( name );
			if( obs != null )
			{
				// addObserver keeps at most one entry per object per name, so removing the first
				// match removes it entirely.
				for( int i=0;i<obs.size();i++ )
				{
					Observer ob = obs.get( i );
					if( ob.observer == observer )
					{
						obs.remove( i );
						return;
					}
				}
			}
			
		}		
	}
	
	public void removeObserver( Object observer )
	{
		synchronized (this) {
			// Takes the object out of every name's list; lists that become empty stay in the map.
			Iterator<String> it =   _observers.keySet().iterator();;
			while( it.hasNext() )
			{
				String key = it.next();				
				ArrayList<Observer> obs = _observers.get( key );
				if( obs != null )
				{
					for( int i=0;i<obs.size();i++ )
					{
						Observer ob = obs.get( i );
						if( ob.observer == observer )
						{
							obs.remove( i );
							break;
						}
					}
				}
			}
		}		
	}
	
	public void send( String name, Object userInfo )
	{
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get( name );
			if( obs != null )
			{
				for( int i=0;i<obs.size();i++ )
				{
					Observer ob = obs.get( i );
					
					Class<? extends Object> observerClass = ob.observer.getClass();
					Method m ;						
					try {
						// The method is looked up again on each send and runs on the caller's
						// thread before send returns, while this instance's lock is held.
						m = observerClass.getMethod(ob.methodName, Object.class );
						m.invoke( ob.observer, userInfo );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	
	public void post( String name, Object userInfo )
	{
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get( name );
			if( obs != null )
			{
				for( int i=0;i<obs.size();i++ )
				{
					Observer ob = obs.get( i );
					// Each observer gets its own Message, and the pair is captured now, so an
					// observer removed after post still receives this notification.
					Message msg = new Message();
					msg.obj = new NotificationObject( ob, userInfo );
					if( _handler != null )
						_handler.sendMessage( msg );
				}
			}
		}
	}
}

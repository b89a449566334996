/*
 * Routes named notifications to registered objects by calling a named public method on each one
 * through reflection. addObserver records an observer and a method name under a notification name,
 * holding the observer only through a weak reference so that registering does not keep it alive.
 * send looks up that name's list and invokes each method with userInfo, while post and postDelayed
 * queue a send onto the main thread. Every read and write of the shared registration map
 * synchronizes on the single instance, including the periodic sweep, run from a timer thread, that
 * drops entries whose observer has been collected.
 */
package com.bralatix.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationCenter {
	
	private static final String LOG_TAG = "NotificationCenter";
	/**
	 * Sweep interval in milliseconds: 1000*60*10 = 600000, which is ten minutes.
	 */
	private static final int CHECK_ZOMBIE_INTERVAL = 1000*60*10;
	
	
	/**
	 * Pairs a weakly held observer with its handler method name; getObserver returns null once the
	 * observer is collected, which send skips and removeZombie deletes.
	 */
	private class Observer {
		private WeakReference<Object> _observer;
		private String _methodName;

		public Observer(Object observer, String methodName) {
			_observer = new WeakReference<Object>(observer);
			_methodName = methodName;
		}

		public Object getObserver() {
			return _observer.get();
		}

		public String getMethodName() {
			return _methodName;
		}
	}
	
	/**
	 * Created eagerly when the class loads, so the sweep timer starts then, and instance returns
	 * this same object on every call.
	 */
	private static NotificationCenter _notificationCenter = new NotificationCenter();
	
	public static NotificationCenter instance() {
		return _notificationCenter;
	}
	
	/**
	 * Maps a notification name to its observers in registration order, which is the order send
	 * calls them; a list is created on the first addObserver for a name and dropped by
	 * removeZombie once empty.
	 */
	private Map<String, ArrayList<Observer>> _observers = new HashMap<String, ArrayList<Observer>>();	
	
	private NotificationCenter() {
		try {
			// タイマーを利用して定期的にzombie（参照先が破棄されたObserverオブジェクト）を削除
			Timer gclock = new Timer();
			// The first sweep runs after one interval and then repeats every interval on the
			// Timer's own background thread, which is why removeZombie takes the same lock as the
			// other methods.
			gclock.schedule(new TimerTask() {
				@Override
				public void run() {
					removeZombie();
				}
			}, CHECK_ZOMBIE_INTERVAL, CHECK_ZOMBIE_INTERVAL);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 *  Observerにnameの通知が発生したら、methodNameのメソッドを呼び出してもらう。
	 *  @param name Notificationの名前
	 *  @param observer Notificationを受け取るメソッドを持つオブジェクト
	 *  @param methodName Notificationを受け取るメソッド名　ex) receiveObserver
	 */	
	public void addObserver(String name, Object observer, String methodName) {
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get(name);
			if (obs == null) {
				obs = new ArrayList<Observer>();
				_observers.put(name, obs);
			}
			// Observers are compared by identity, so an object already registered for this name is
			// left as is, and a second call with a different methodName does not replace the first
			// one.
			for (Observer ob : obs) {
				if (ob.getObserver() == observer) {
					return; //すでに登録済み
				}
			}
			obs.add(new Observer(observer, methodName));
		}
	}

	/**
	 * Removes the first entry for name whose observer is the same object; addObserver keeps at
	 * most one entry per object, so this removes it completely. An unknown name does nothing, and
	 * an emptied list stays in the map until the next sweep.
	 */
	public void removeObserver(String name, Object observer) {
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get(name);
			if (obs == null) {
				return;
			}
			for (int i=0; i<obs.size(); i++) {
				Observer ob = obs.get(i);
				if (ob.getObserver() == observer) {
					obs.remove(i);
					return;
				}
			}
		}
	}
	
	// 指定されたobserverをObserverListから削除する
	public void removeObserver(Object observer) {
		// Unregisters observer from every name, removing at most one entry per name, which matches
		// the one-per-object rule addObserver keeps.
		synchronized (this) {
			Iterator<String> it = _observers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				ArrayList<Observer> obs = _observers.get(key);
				if (obs == null) {
					continue;
				}
				for (int i=0; i<obs.size(); i++) {
					Observer ob = obs.get(i);
					if (ob.getObserver() == observer) {
						obs.remove(i);
						break;
					}
				}
			}
		}
	}
	
	// 参照先が破棄されたObserverを削除し、空になったリストも取り除く
	public void removeZombie() {
		// Requests a garbage collection first, so observers that are no longer strongly reachable
		// have a chance to be cleared before the scan.
		System.gc();
		synchronized (this) {
			int count = 0;
			int zombieCount = 0;

			// Names whose lists become empty are gathered here and removed after the key loop,
			// because removing from the map while its key iterator is live would throw
			// ConcurrentModificationException.
			Set<String> tempSet = new HashSet<String>();

			Iterator<String> it = _observers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				ArrayList<Observer> obs = _observers.get(key);
				if (obs == null) {
					continue;
				}
				count += obs.size();
				ArrayList<Observer> temp = new ArrayList<Observer>();
				for (int i=0; i<obs.size(); i++) {
					Observer ob = obs.get(i);
					if (ob.getObserver() == null) {
						temp.add(ob);
						zombieCount++;
					}
				}
				// Drops every entry with a cleared reference; for example, a list of three with
				// one cleared keeps two, and a list whose only observer was collected becomes
				// empty, so its name is removed below.
				obs.removeAll(temp);
				if (obs.size() == 0) {
					tempSet.add(key);
				}
			}

			Iterator<String> itTemp = tempSet.iterator();
			while (itTemp.hasNext()) {
				String key = itTemp.next();
				_observers.remove(key);
			}
		}
	}
	
	/**
	 *  nameに登録されたObserverへNotificationを通知する。<br>
	 *  Observerの持つ、methodNameで登録したpublicメソッド（引数はObject 1つ）を呼び出す。<br>
	 *  メソッドに@NotificationHandlerの記述が無い場合は呼ばれず、エラーログを出力する。
	 *  <pre>
	 *  public class Obj {
	 *  	&#064;NotificationHandler
	 *  	public void receiveMe(Object userInfo) {
	 *  		// handler
	 *  	}
	 *  }
	 *  </pre>
	 *  
	 *  @param name Notificationの名前
	 *  @param userInfo ハンドラーに渡すオブジェクト
	 */
	public void send(String name, Object userInfo) {
		synchronized (this) {
			ArrayList<Observer> obs = _observers.get(name);
			if (obs==null) {
				return;
			}
			// Handlers run on the sender's thread while the lock is held. The lock is reentrant,
			// so a handler may call back into this class; the loop walks a copy, so a handler that
			// adds or removes observers does not make it skip one.
			obs = new ArrayList<Observer>(obs);
			for (int i=0; i<obs.size(); i++) {
				Observer ob = obs.get(i);
				try {
					Object observer = ob.getObserver();
					if (observer == null || ob.getMethodName()==null) {
						continue;
					}
					// getMethod finds only a public method with exactly one Object parameter,
					// inherited ones included; a missing or differently typed method throws
					// NoSuchMethodException, which is caught below so that the remaining observers
					// still run.
					Method m = observer.getClass().getMethod(ob.getMethodName(), Object.class);
					// The annotation is read from the method that getMethod resolved, so an
					// override without @NotificationHandler is not called even if the method it
					// overrides carries one.
					if (m.isAnnotationPresent(NotificationHandler.class)) {
						m.invoke(ob.getObserver(), userInfo);						
					} else {
						Log.e(LOG_TAG,  "Method '" + ob.getObserver().getClass().getName() + "." + m.getName() + "' must have @NotificationHandler annotation !!");
					}
				} catch (Exception ex) {
					// An exception thrown by a handler arrives here wrapped in
					// InvocationTargetException, is printed, and the loop goes on to the next
					// observer.
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Notificationハンドラーに使用するメソッド属性
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface NotificationHandler {
	}
	
	/**
	 * スレッドをまたいでNotificationを通知する（メインスレッドで送信）
	 */
	public void post(final String name, final Object userInfo) {
		// Queues send on the main looper and returns at once, so the handlers run later on the
		// main thread, after the caller has moved on.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.this.send(name, userInfo);
			}
		});
	}

	/**
	 * スレッドをまたいでNotificationを通知する（メインスレッドで遅延送信）
	 */
	public void postDelayed(final String name, final Object userInfo, long delayMillis) {
		// Works the same as post, except that send runs no sooner than delayMillis milliseconds
		// later.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.this.send(name, userInfo);
			}
		}, delayMillis);
	}	
}

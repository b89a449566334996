/*
 * Obtains a device location within a time limit. The constructor seeds the stored fix from the
 * last known network location. start registers for updates from the best enabled fine-accuracy
 * provider, falling back to the network provider, and arms a one-shot timer. A real update cancels
 * the timer, stores the fix and notifies the listener, and updates continue until stop. If the
 * timer fires first, a Handler notifies the listener on the constructing thread and then stops.
 */
package com.evvevia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

final class XLocationManager implements LocationListener
{
	private Context _context = null;
	private LocationManager _locationManager = null;
	private Location _location = null;
	private String _provider;
	Timer _timer;
	/**
	 * Milliseconds that start waits for a fix before notifying the listener anyway; the
	 * constructor replaces this default.
	 */
	long _timeOut = 5000;
	
	private XLocationManagerListener _listener = null;
	
	public interface XLocationManagerListener{
		public void onLocationChanged(XLocationManager manager);
	}
	
	Handler _handler;
	
	@SuppressLint("HandlerLeak")
	public XLocationManager( Context context, long timeOut, XLocationManagerListener listener )
	{	
		_context = context;
		_listener = listener;
		_timeOut = timeOut;
		
		_locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		
		_location = getLocation();
		
		// The timer task runs on the Timer's own thread; posting through this Handler moves the
		// listener call onto the looper of the thread that built this object.
		_handler = new Handler()
        {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	        	if( _listener != null )
	        		_listener.onLocationChanged(XLocationManager.this);
	        	
	    		stop();
	        }
        };
	}
	
	protected void destroy()
	{		
		stop();
	}
	
	public void start()
	{
		// Clears any earlier registration and timer, so repeated starts do not stack.
		stop();		
	
		try{ 
			final Criteria c = new Criteria();
	        c.setAccuracy(Criteria.ACCURACY_FINE);
	        c.setAltitudeRequired(false);
	        
	        // true limits the choice to enabled providers; null means none fits, so the network
	        // provider is used.
	        _provider = _locationManager.getBestProvider(c, true);
	        if( _provider == null )
	        	_provider = LocationManager.NETWORK_PROVIDER;
	        
	        try{
	        	// Updates come at most every 1000 ms and after 10 m of movement; if the network
	        	// fallback also fails, the outer catch runs before the timer is armed, so this
	        	// start never notifies the listener.
	        	_locationManager.requestLocationUpdates(_provider, 1000, 10, this);
	        }
	        catch( Exception e )
	        {
	        	 _provider = LocationManager.NETWORK_PROVIDER;
	        	_locationManager.requestLocationUpdates(_provider, 1000, 10, this);
	        }
	        
	        TimerTask task = new TimerTask(){

    			@Override
    			public void run() {
    				if( _handler != null )
    					_handler.sendEmptyMessage(0);
    			}
    				
    		};
    		
    			
    		_timer = new Timer();
    		_timer.schedule(task, _timeOut);  				
		}
		catch( SecurityException e )
		{
			// Without location permission, the stored fix is dropped and no timeout is armed.
			_location = null;
		}
		catch( Exception e )
		{
			_location = null;
		}
	}
	
	public void stop(){
		// Each step ignores failures, so stop works before any start, when no timer exists, and
		// can run twice.
		try{ _locationManager.removeUpdates(this);} catch( Exception e ){}
		// An earlier start()'s timeout must not fire into the updates of a later one.
		try{ _timer.cancel();} catch( Exception e ){}
	}
	
	public Location getLocation(){
		Location location = null;
		
		try
		{
			if( _location == null )
			{
				// The last known network fix is returned without being stored, so a later call
				// asks the LocationManager again.
				location = _locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
			}
			else
				return _location;
		}catch( Exception e )		{
			e.printStackTrace();
		}		

		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		try{
			// Cancelling only the timer leaves the updates running, so the listener may be called
			// again for each later fix.
			_timer.cancel();
		}catch( Exception e ){}
		
		_location = location;
		
		if( _listener != null )
    		_listener.onLocationChanged(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Dropping the fix makes getLocation fall back to the last known network location.
		_location = null;
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}

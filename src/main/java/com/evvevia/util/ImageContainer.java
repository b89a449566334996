/*
 * Process-wide bitmap cache that hands out images by key and downloads a missing one only once,
 * however many callers ask. get returns a cached bitmap, or records the caller's delegate and
 * starts an AsyncDownloader built with that key. onResult then caches the bitmap and notifies
 * every waiting delegate, or reports the key to onError. All three collections are touched only
 * inside synchronized(this), and add keeps at most MAX_CACHE_COUNT bitmaps, evicting the one added
 * longest ago.
 */
package com.evvevia.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageContainer implements AsyncDownloader.AsyncDownloaderDelegate 
{
	public interface ImageContainerDelegate {
		public void onReceived(String key, Bitmap bitmap);
		public void onError(String error);
	}

	public static ImageContainer instance()
	{
		return _instanse;
	}

	/**
	 * Re-adding a key moves it to the end of _imageKeys. With 50 keys cached, adding a new 51st
	 * key evicts the one at index 0.
	 */
	public void add(String key, Bitmap bitmap)
	{
        synchronized (this)
        {
			_images.remove(key);
			_images.put(key, bitmap);
			
			_imageKeys.remove(key);
			_imageKeys.add(key);
			if( _imageKeys.size() > MAX_CACHE_COUNT )
			{
				_images.remove(_imageKeys.get(0));
				_imageKeys.remove(0);
			}
        }
	}

	public Bitmap get(Context ctx, String key, int maxSize, ImageContainerDelegate delegate)
	{
        synchronized (this)
        {
			Bitmap bitmap = null;
			
			if( memoryCache )
				bitmap = _images.get(key);
			
			if( bitmap == null )
			{
				try
				{
					ArrayList<ImageContainerDelegate> delegates = _delegates.get(key);
					// A download for this key is already pending, so the delegate joins its list
					// and the caller gets null now.
					if( delegates != null )
					{
						delegates.add(delegate);
						return null;
					}
					
					AsyncDownloader d = null;
					
					d = new AsyncDownloader(key, ctx, key, this, null);

					d.setMaxSize(maxSize);

					d.setContentType(AsyncDownloader.ContentType.IMAGE);
				    
					// A hit in the downloader's own cache is copied into memory and returned
					// directly, without notifying any delegate.
					bitmap = d.getCache();
					
					if( bitmap == null )
					{
						// The list is created before start, so onResult can find it.
						_delegates.put(key, new ArrayList<ImageContainer.ImageContainerDelegate>());
						delegates = _delegates.get(key);
						delegates.add(delegate);
						d.start();
						return null;
					}

					add(key, bitmap);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return null;
				}
			}
			
			return bitmap;
        }
	}

	@Override
	public void onResult(AsyncDownloader downloader, boolean result) 
	{
        synchronized (this)
        {
			// Looked up by getURL(), which must equal the key get used. A result with no waiting
			// list is ignored.
			ArrayList<ImageContainerDelegate> delegates = _delegates.get(downloader.getURL());

			if( delegates != null )
			{
				// Removed before the callbacks, so a later get for this key starts a fresh
				// download.
				_delegates.remove(downloader.getURL());
				
				if( result )
				{
					Bitmap bm = downloader.getBitmap();

					add(downloader.getURL(), bm);
					
					for(ImageContainerDelegate delegate : delegates )
					{
						// Delegates run while the lock is held; a null delegate passed to get is
						// skipped.
						if( delegate != null )
							delegate.onReceived(downloader.getURL(), bm);
					}
				}
				else
				{
					for(ImageContainerDelegate delegate : delegates )
					{
						if( delegate != null )
							delegate.onError(downloader.getURL());
					}
				}
			} 
        }
	}
	
	private HashMap<String, Bitmap> _images = new HashMap<String, Bitmap>();
	private ArrayList<String> _imageKeys = new ArrayList<String>();
	private HashMap<String, ArrayList<ImageContainerDelegate>> _delegates = new HashMap<String, ArrayList<ImageContainerDelegate>>();
	
	private static ImageContainer _instanse = new ImageContainer();
	
	static final int MAX_CACHE_COUNT = 50;

	/**
	 * When false, get skips the memory lookup, but add still fills the cache.
	 */
	public boolean memoryCache = true;

}

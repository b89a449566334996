/*
 * Keeps one shared in-memory cache of up to 50 bitmaps keyed by URL, and through get keeps at most
 * one download per URL in flight. get returns a cached bitmap at once, or returns null and
 * registers the delegate. The first waiter for a URL starts an AsyncDownloader with this object as
 * its delegate, and later waiters join that URL's list. onResult caches the bitmap and tells every
 * waiter, all under the same lock that get and add use.
 */
package com.bralatix.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageContainer implements AsyncDownloader.AsyncDownloaderDelegate {
	static final int MAX_CACHE_COUNT = 50;
	
	//
	// 싱글톤
	//
	private static ImageContainer _instanse = new ImageContainer();	
	public static ImageContainer instance() {
		return _instanse;
	}

	//
	// public
	//
	public boolean memoryCache = true;
	/**
	 * With memoryCache off, get downloads every time, although add still stores each result.
	 */
	public void setMemoryCache(boolean b) {
		this.memoryCache = b;
	}
	
	private HashMap<String, Bitmap> _images = new HashMap<String, Bitmap>();
	private ArrayList<String> _imageKeys = new ArrayList<String>();
	
	/**
	 * Every add moves the url to the end of the key list, and eviction removes the front of that
	 * list. Example: adding a 51st url drops the url least recently added.
	 */
	public void add(String url, Bitmap bm) {
		synchronized (this) {
			_images.remove(url);
			_images.put(url, bm);
			
			_imageKeys.remove(url);
			_imageKeys.add(url);
			if ( _imageKeys.size() > MAX_CACHE_COUNT ) {
				_images.remove(_imageKeys.get(0));
				_imageKeys.remove(0);
			}
		}
	}
	
	/**
	 * Returns null whenever the bitmap is not cached, and the delegate then hears later through
	 * onReceived or onError. A cache hit never calls the delegate.
	 */
	public Bitmap get(Context ctx, String url, int maxSize, ImageContainerDelegate delegate) {
		synchronized (this) {
			Bitmap bitmap = null;
			if ( memoryCache ) {
				bitmap = _images.get(url);
			}
			
			if ( bitmap == null ) {
				try{
					// A list already present for the url means a download is running, so the
					// delegate just joins that list.
					ArrayList<ImageContainerDelegate> list = _delegates.get(url);
					if ( list == null ) {
						AsyncDownloader d = new AsyncDownloader(url, ctx, url, this, null);
						d.setMaxSize(maxSize);
						d.setContentType(AsyncDownloader.ContentType.IMAGE);
						
						_delegates.put(url, new ArrayList<ImageContainerDelegate>());
						list = _delegates.get(url);
						list.add(delegate);						
						
						d.start();					
					}else{
						list.add(delegate);
					}
				}catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			
			return bitmap;
		}
	}
	
	//
	// 다운로드 결과를 받아 델리게이트한테 던져주고
	// 메모리 카피에 같이 넣는다.
	//
	@Override
	public void onResult(AsyncDownloader downloader, boolean result) {
		synchronized (this) {
			ArrayList<ImageContainerDelegate> list = _delegates.get(downloader.getURL());
			if ( list != null ) {
				// The list is removed before the callbacks run, so a get made from inside a
				// callback starts a new download instead of joining the finished one.
				_delegates.remove(downloader.getURL());
				
				if ( result ) {
					Bitmap bm = downloader.getBitmap();
					
					add(downloader.getURL(), bm);
					
					for ( ImageContainerDelegate d : list ) {
						if ( d != null ) d.onReceived(downloader.getURL(), bm);
					}
				}else{
					for ( ImageContainerDelegate d : list ) {
						if ( d != null ) d.onError(downloader.getURL());
					}
				}
			}
		}
	}
	
	public interface ImageContainerDelegate {
		public void onReceived(String url, Bitmap bm);
		public void onError(String url);
	}
	
	/**
	 * Maps each url to its waiting delegates. Null delegates are stored and then skipped when
	 * notifying.
	 */
	private HashMap<String, ArrayList<ImageContainerDelegate>> _delegates = new HashMap<String, ArrayList<ImageContainerDelegate>>();
}

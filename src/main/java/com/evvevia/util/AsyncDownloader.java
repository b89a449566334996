/*
 * Fetches a URL on a background thread and reports the outcome through a Handler that calls the
 * delegate's onResult on the thread that built the object. run first tries a cached image in the
 * app cache directory, named by an MD5 hex of the URL; an aux file's modification time marks how
 * fresh that image is. On a miss it makes an HTTP request, or reads the string as an asset path if
 * it is not a valid URL. Text is kept in memory, while images are streamed to the cache file and
 * decoded, optionally downsampled to _maxSize. Setters belong before start, getters after
 * onResult, and subclasses hook in through preProcess.
 */
package com.evvevia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AsyncDownloader extends Thread {
	
	private static final String CACHE_FILE_EXT = ".cacheimg";
	/**
	 * The content of this file is a single byte; only its modification time matters, as the time
	 * the cached image was last confirmed.
	 */
	private static final String CACHE_FILE_TIME_EXT = ".cacheimg.aux";
	/**
	 * Zero or less decodes at full size; a positive value bounds the power-of-two downsampling in
	 * decodeImage.
	 */
	private int _maxSize;
	
	private Context _context;
	private String _identifier;
	private String _urlString;
	private String _mdURL;
	private AsyncDownloaderDelegate _delegate;
	/**
	 * Result of run: a String for text, a Bitmap for an image, null on failure.
	 */
	private Object _data;
	private Object _userData;
	
	private ContentType _contentType;
	
	private Handler _handler;
	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	private static final long LOCAL_CACHE_EXPIRE_TIME = 2 * 60 * 60 * 1000;
	/**
	 * Set when a fresh cache entry fails to decode; run then skips If-Modified-Since so the server
	 * sends the full body again.
	 */
	private boolean _hitError = false;
	private String _errorMessage;
	    
    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so the constructor needs
     * such a thread (e.g. the main thread), and onResult runs there; a nonzero msg.what maps to
     * isOK true.
     */
    @SuppressLint("HandlerLeak")
    public AsyncDownloader(String identifier, Context context, String urlString, AsyncDownloaderDelegate delegate, Object userData) {
    	try {
    		
    		_maxSize = 0;
    		
    		_identifier = identifier;
			_context = context;
			_urlString = urlString;
			_mdURL = md5(_urlString);
			_delegate = delegate;
			_data = null;
			_userData = userData;
			
			_contentType = ContentType.AUTO;
			
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(_delegate != null)
						_delegate.onResult(AsyncDownloader.this, (msg.what != 0));
				}
			};
			
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setMaxSize(int maxSize) {
    	_maxSize = maxSize;
    }
    
    public String getIdentifier() {
    	return _identifier;
    }
    
    public void setContentType(ContentType contentType) {
    	_contentType = contentType;
    }
    
    public void setDelegate(AsyncDownloaderDelegate delegate) {
    	_delegate = delegate;
    }
    
    public boolean isText() {
    	return (_data instanceof String);
    }
    
    public String getText() {
    	if(_data instanceof String)
    		return (String) _data;
    	else
    		return "";
    }
    
    public Bitmap getBitmap() {
    	if(_data instanceof Bitmap)
    		return (Bitmap) _data;
    	else
    		return null;
    }
    
    public Context getContext() {
    	return _context;
    }
    
    public String getURL() {
    	return _urlString;
    }
    
    public AsyncDownloaderDelegate getDelegate() {
    	return _delegate;
    }
    
    public Object getUserData() {
    	return _userData;
    }
    
    public String getErrorMessage() {
    	return _errorMessage;
    }
    
    
	/**
	 * 0xFF & turns each signed digest byte into 0..255 before hex conversion, e.g. byte -1 becomes
	 * "ff".
	 */
	private String md5(String s)  
    {  
        try {  
        MessageDigest md5 = MessageDigest.getInstance("MD5");  
        md5.update(s.getBytes());  
        byte[] dg = md5.digest();  
        StringBuilder sb = new StringBuilder();  
        for (int i = 0; i < dg.length; i++) {  
            sb.append(Integer.toHexString(0xFF & dg[i]));  
        }  
        return sb.toString();  
        } catch (NoSuchAlgorithmException ex) {  
            ex.printStackTrace();   
        }     
        return "";  
    }
    
    private String getCacheFullPath() {
    	final String path = _context.getCacheDir().getAbsolutePath();
    	return path + "/" + _mdURL + CACHE_FILE_EXT;
    }
    
    /**
     * Checks only the aux file, not the image: an aux file touched 90 minutes ago gives diff
     * 5,400,000 < 7,200,000, a hit.
     */
    public boolean hitCache() {
    	File file = new File(_context.getCacheDir(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
    	
    	if(file.exists()) {
    		long diff = System.currentTimeMillis() - file.lastModified();
    		return (diff < LOCAL_CACHE_EXPIRE_TIME);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Width and height scale independently, so the aspect ratio can change: 200x100 to 100x100
     * scales by 0.5 and 1.0.
     */
    public static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        final float widthScale = (float)dstWidth / src.getWidth();
        final float heightScale = (float)dstHeight / src.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale);

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),  src.getHeight(), matrix, false);    
    }
    
    /**
     * Decodes through MediaStore with a file Uri; any exception yields null.
     */
    private Bitmap decodeFile(String filePath) {
    	Bitmap bm = null;
    	
    	try {
    		Uri uri = Uri.fromFile(new File(filePath));            	
        	bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), uri);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return bm;
    }
    
    private Bitmap decodeImage(String filePath) {
    	Bitmap bm = null;
    	
        try {
        	if(_maxSize <= 0) {
        		bm = decodeFile(filePath);
        	} else {
	            //decode image size
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
	            o.inJustDecodeBounds = true;
	            InputStream is = new FileInputStream(new File(filePath));
	            BitmapFactory.decodeStream(is,null,o);
	            is.close();
	
	            bm = null;
	            
	            if(o.outWidth <= _maxSize && o.outHeight <= _maxSize) {
	            	bm = decodeFile(filePath);
	            } else {
		            //Find the correct scale value. It should be the power of 2.
		            int width_tmp=o.outWidth, height_tmp=o.outHeight;
		            int scale=1;
		            while(true){
		                // Halves while both halves stay at least _maxSize: 2000x1500 with _maxSize
		                // 400 goes to 1000x750 (scale 2), then 375 < 400 stops, so inSampleSize is
		                // 2.
		                if(width_tmp/2<_maxSize || height_tmp/2<_maxSize)
		                    break;
		                width_tmp/=2;
		                height_tmp/=2;
		                scale*=2;
		            }
	
		            //decode with inSampleSize
		            BitmapFactory.Options o2 = new BitmapFactory.Options();
		            o2.inSampleSize=scale;
		            is = new FileInputStream(new File(filePath));
		            bm = BitmapFactory.decodeStream(is,null,o2);
		            is.close();
	            }

        	}

        } catch (Exception e) {
        }

        // Any exception inside the block is swallowed, leaving null.
        return bm;
    }
    
    /**
     * Synchronized on this instance, so decodes through one downloader run one at a time.
     */
    private synchronized Bitmap getBitmap(String cacheFilePath) {
    	return decodeImage(cacheFilePath);	
    }

    /**
     * Only IMAGE with a fresh aux file reads the cache; with AUTO the type is unknown before the
     * response, so the network is always used.
     */
    public Bitmap getCache() {
		try {
			final String cacheFilePath = getCacheFullPath();
			
			if(_contentType == ContentType.IMAGE && hitCache()) {
				Bitmap bm = getBitmap(cacheFilePath);
				_hitError = (bm == null);
				return bm;
			}
		} catch(Exception e) {
		}

    	return null;
    }
    
    /**
     * Deletes each entry directly under the cache directory; File.delete fails on non-empty
     * subdirectories, so those remain.
     */
    public static void celarCache(Context context) {
    	try {
	    	String path = context.getCacheDir().getAbsolutePath();
	    	File dir = new File(path);
	    	if(dir.isDirectory()) {
	            String[] children = dir.list();
	            for(int i = 0; i < children.length; i++) {
	            	File newFile = new File(dir, children[i]);
	            	newFile.delete();
	            }
	        }
    	} catch(Exception e) {
    	}
    }
    
	@Override
    public void run() {
    	try {
    		_hitError = false;
    		final String cacheFilePath = getCacheFullPath(); 

    		// A null result from the cache falls through to the network or asset path.
    		_data = getCache();
    		
    		if(_data == null) {
			
				URL url = null;
				HttpURLConnection conn = null;
				
				try {
					url = new URL(_urlString);
					conn = (HttpURLConnection) url.openConnection();
				} catch(Exception ex) {
					// A string that is not a URL throws in new URL, so it is read as an asset and
					// kept as text; conn stays null and the HTTP branch is skipped.
					InputStream is = _context.getAssets().open(_urlString);
					
					byte[] buffer = new byte[is.available()];
					is.read(buffer);
					is.close();

					_data = new String(buffer);
				}
				
				if(conn != null) {
					conn.setConnectTimeout(10000);
					// Disables HttpURLConnection's own cache, since freshness is handled here
					// through If-Modified-Since and the aux file.
					conn.setUseCaches(false);   
					
					//copy cookies to http header
					try {
						// Sends the WebView cookies stored for this host.
						CookieManager cookieManager = CookieManager.getInstance();
						String cookies = cookieManager.getCookie(url.getHost());
						
						if(cookies != null) {
							conn.setRequestProperty("Cookie", cookies);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					
					File cacheFile = new File(cacheFilePath);
					// The date is the cache file's mtime, which a previous download set from the
					// server's Last-Modified, formatted as an RFC 1123 GMT date.
					if(cacheFile.exists() && !_hitError) {
				        SimpleDateFormat gmtFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
				        gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				        
						conn.addRequestProperty("if-modified-since", gmtFormatter.format(new Date(cacheFile.lastModified())) + " GMT");
					}
					
					// 304 means the file on disk is current: decode it, then touch the aux file to
					// restart the two-hour window; an OutOfMemoryError leaves _data null and
					// reports failure.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
						try {
							_data = getBitmap(cacheFilePath);
						}
						catch(OutOfMemoryError ex) {
							_data = null;
						}
	
						if(_data != null) {
							
						}
						else {
							
						}

						// refresh aux file
			            try {
			                File file = new File(_context.getCacheDir(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
			                // Delete and recreate so the modification time becomes now.
			                file.delete();
			                
			                FileOutputStream out = new FileOutputStream(file);
			                out.write(0x00);
			                out.close();
			            }
			            catch(Exception ex) {
			            }
					} else if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						if(_contentType == ContentType.AUTO) {				
							// Any Content-Type containing "text" picks TEXT: "text/html" gives
							// TEXT, "image/png" gives IMAGE.
							if(conn.getContentType().indexOf("text") != -1)
								_contentType = ContentType.TEXT;
							else
								_contentType = ContentType.IMAGE;
						}
						
						if(_contentType == ContentType.TEXT) {
							StringBuilder builder = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							
							while(true) {
								String line = reader.readLine();
								if(line == null)
									break;
								// Each line gets '\n' appended, so the result always ends with a
								// newline; text is never written to disk.
								builder.append(line + '\n');
							}
							
							_data = builder.toString();				
							reader.close();
						}
						else {
							// download
							File outputFile = new File(_context.getCacheDir(), "/" + _mdURL + CACHE_FILE_EXT);
							FileOutputStream fileOutput = new FileOutputStream(outputFile);
							InputStream inputStream = conn.getInputStream();

							//create a buffer...
							byte[] buffer = new byte[1024 * 8];
							int bufferLength = 0;
							 
							try {
								// Copies the body to the cache file in 8 KB chunks; finally closes
								// both streams even if the copy throws.
								while((bufferLength = inputStream.read(buffer)) >= 0)
									fileOutput.write(buffer, 0, bufferLength);   	
							} finally {
							    fileOutput.close();
							    inputStream.close();
							}
						    
						    // Without a Last-Modified header the aux file is left as it was, so
						    // hitCache stays false and later runs go back to the network.
						    if(conn.getLastModified() > 0) {
						    	outputFile.setLastModified(conn.getLastModified());
						    	
						    	// create aux file
					            try {
					                File file = new File(_context.getCacheDir(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
					                file.delete();
					                
					                FileOutputStream out = new FileOutputStream(file);
					                out.write(0x00);
					                out.close();
					            }
					            catch(Exception ex) {
					            }
							}

					    	try {
								// Decodes the just-written file, downsampled per _maxSize.
								_data = getBitmap(cacheFilePath);
							}
							catch(OutOfMemoryError ex) {
								_data = null;
							}
						}
					}
				}        		
    		}
			
    	} catch(Exception e) {
    		e.printStackTrace();
    		// The message is kept for getErrorMessage; success is still decided only by whether
    		// _data is set.
    		_errorMessage = e.getMessage();
    	} 
    	
    	final boolean isOK = (_data != null);
    	if(isOK) {
    		// Runs on the worker thread before the message is posted, so subclass work is done
    		// before onResult.
    		preProcess();
    	}
    	
    	if(_handler != null)
    		_handler.sendEmptyMessage((isOK) ? 1 : 0);    	
    }
    
    public enum ContentType {
    	AUTO,
    	TEXT,
    	IMAGE
    }
    
    /**
     * Called on the Looper thread that created the downloader.
     */
    public static interface AsyncDownloaderDelegate {    	
    	void onResult(AsyncDownloader downloader, boolean isOK);
    }
    
    // override-able members
    protected void preProcess() {
    }
}

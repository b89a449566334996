/*
 * Fetches a URL on a shared pool of worker threads and reports the result through a delegate on
 * the handler's thread. A run first tries an image cached on disk under an MD5-derived name, whose
 * freshness is judged by the modification time of a companion marker file. Otherwise it sends a
 * conditional HTTP request, then reads text into a string or writes image bytes to the cache file
 * and decodes them. Strings that are not URLs are read from the app's assets. Subclasses can hook
 * preProcess, which runs on the worker thread after a successful fetch and before the callback.
 */
package com.bralatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncDownloader {
	private static final String CACHE_FILE_EXT = ".cacheimg";
	private static final String CACHE_FILE_TIME_EXT = ".cacheimg.aux";
	/**
	 * Freshness window, measured against the marker file's modification time: 2 * 60 * 60 * 1000 =
	 * 7,200,000 ms.
	 */
	private static final long LOCAL_CACHE_EXPIRE_TIME = 2 * 60 * 60 * 1000L; // 2시간;
	/**
	 * Shared by every instance; start() queues runs here, so at most ten downloads run at once.
	 */
	private static final ExecutorService _threadPool = Executors.newFixedThreadPool(10);

	/**
	 * Static, yet each constructor replaces it with a Handler for the constructing thread, so
	 * callbacks post to the looper of whichever thread built the latest downloader.
	 */
	private static Handler _handler = new Handler();
	private Context _context;
	private String _identifier;
	private String _urlString;
	/**
	 * MD5 hex of the URL, used as the base name of both the cached image and its marker file.
	 */
	private String _mdURL;
	private AsyncDownloaderDelegate _delegate;
	private Object _data = null;
	private Object _userData;
	private String _errorMessage;
	private ContentType _contentType;
	/**
	 * Set by getCache when a fresh cached file fails to decode; run() then leaves out
	 * If-Modified-Since so the file is downloaded in full again.
	 */
	private boolean _hitError = false;
	String _bitmapPath;
	private int _maxSize = 0;

	public interface AsyncDownloaderDelegate {
		void onResult(AsyncDownloader downloader, boolean isOK);
	}

	public enum ContentType {
		AUTO, TEXT, IMAGE,
	}

	public AsyncDownloader(String identifier, Context context, String urlString, AsyncDownloaderDelegate delegate,
			Object userData) {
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
			_handler = new Handler();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMaxSize(int maxSize) {
		calMaxSize(maxSize);
	}

	/**
	 * Scales the limit by density / 3. With maxSize 900 and density 2 the limit is 600, and
	 * density 3 keeps 900. A density outside (0, 3], or any failure reading it, keeps the value
	 * unchanged.
	 */
	private void calMaxSize(int maxSize) {
		try {
			float inScale = _context.getResources().getDisplayMetrics().density;
			if (inScale <= 0 || inScale > 3) {
				_maxSize = maxSize;
			} else {
				_maxSize = (int) (maxSize * (inScale / 3));
			}
		} catch (Exception e) {
			_maxSize = maxSize;
		}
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
		return (_data instanceof String) ? (String) _data : "";
	}

	public Bitmap getBitmap() {
		return (_data instanceof Bitmap) ? (Bitmap) _data : null;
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

	public String getBitmapPath() {
		return _bitmapPath;
	}

	/**
	 * Appends each digest byte as hex without zero padding, so a byte 0x0a adds just "a"; if MD5
	 * is unavailable it returns an empty string.
	 */
	private String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte b : messageDigest)
				hexString.append(Integer.toHexString(0xFF & b));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Prefers the context's cache directory; when that is null, uses a cache folder under the
	 * files directory and creates it. Returns null if either lookup throws.
	 */
	private String getChachPath() {
		String path = null;
		try {
			File dirFile = _context.getCacheDir();
			if (dirFile != null) {
				path = _context.getCacheDir().getAbsolutePath();
			} else {
				path = _context.getFilesDir().getAbsolutePath() + "/cache";
				new File(path).mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			path = null;
		}
		return path;
	}

	private String getCacheFullPath() {
		String pathString = null;
		String chachPath = getChachPath();
		if (chachPath == null) {
			pathString = null;
		} else {
			pathString = chachPath + "/" + _mdURL + CACHE_FILE_EXT;
		}
		return pathString;
	}

	/**
	 * Fresh means the marker file exists and was modified less than two hours ago; the image file
	 * itself is not checked here.
	 */
	public boolean hitCache() {
		boolean isOK = false;
		try {
			File file = new File(getChachPath(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
			if (file.exists()) {
				long late = System.currentTimeMillis() - file.lastModified();
				if (late < LOCAL_CACHE_EXPIRE_TIME) {
					isOK = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	/**
	 * Stretches to exactly newWidth x newHeight without keeping the aspect ratio, and recycles the
	 * source, so callers must not use bmp afterwards.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight) {
		float scaleWidth = ((float) newWidth) / bmp.getWidth();
		float scaleHeight = ((float) newHeight) / bmp.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.setScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
		bmp.recycle();
		return resizedBitmap;
	}

	/**
	 * Decode failures are swallowed and yield null; the current size limit from setMaxSize is
	 * passed along.
	 */
	private Bitmap decodeImage(String pathString) {
		Bitmap bm = null;
		try {
			bm = ImageUtil.decodeImage(pathString, _maxSize);
		} catch (Exception e) {
		}
		return bm;
	}

	private synchronized Bitmap getBitmap(String pathString) {
		return decodeImage(pathString);
	}

	/**
	 * Serves from disk only for IMAGE content with a fresh marker; AUTO and TEXT always get null
	 * here, so text is never read from this cache.
	 */
	public Bitmap getCache() {
		try {
			String cachePathString = getCacheFullPath();
			boolean isHitCache = (_contentType == ContentType.IMAGE && hitCache());
			if (!isHitCache) {
				return null;
			} else {
				Bitmap bm = getBitmap(cachePathString);
				if (bm != null) {
					_bitmapPath = cachePathString;
				} else {
					_bitmapPath = null;
				}
				_hitError = (bm == null);
				return bm;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Deletes each direct child of the cache directory, including files this class did not write;
	 * File.delete leaves non-empty subdirectories in place.
	 */
	public static void celarCache(Context context) {
		try {
			String path = context.getCacheDir().getAbsolutePath();
			File dirFile = new File(path);
			if (dirFile.isDirectory()) {
				String[] children = dirFile.list();
				for (int i = 0; i < children.length; i++) {
					new File(dirFile, children[i]).delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Performs the whole fetch synchronously on the calling thread, while start() is the
	 * asynchronous entry. The do/while(false) lets each outcome break straight to the callback
	 * step.
	 */
	public void run() {
		// Cleared first so a decode failure from an earlier run does not suppress the conditional
		// header.
		_hitError = false;
		do {
			try {
				String cachePathString = getCacheFullPath();
				_data = getCache();
				if (_data != null) {
					break;
				}
				HttpURLConnection conn = null;
				URL url = null;

				try {
					// A malformed URL throws here and falls back to an asset path; opening the
					// connection does not yet contact the server.
					url = new URL(_urlString);
					conn = (HttpURLConnection) url.openConnection();
				} catch (Exception e) {
					// not a URL: read the text from the assets instead
					InputStream is = _context.getAssets().open(_urlString);
					// Sizes the buffer from available(), reads once, and decodes the bytes with
					// the platform charset.
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					_data = new String(buffer);
					break;
				}
				if (conn == null) {
					break;
				}

				conn.setUseCaches(false);

				try {
					CookieManager cookieManager = CookieManager.getInstance();
					// Copies the WebView cookies for this host so the request carries the same
					// cookies as web content.
					String cookie = cookieManager.getCookie(url.getHost());
					if (cookie != null) {
						conn.setRequestProperty("Cookie", cookie);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					File file = new File(cachePathString);
					// Sent only when a cached copy exists and decoded cleanly. The date is the
					// file's modification time, which downloads set to the server's Last-Modified
					// when one is sent, written in GMT.
					if (file.exists() && !_hitError) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						conn.addRequestProperty("if-modified-since",
								dateFormat.format(new Date(file.lastModified())) + " GMT");
					}
				} catch (Exception e) {
				}

				// 304 means the cached file is still current, so it is decoded and the marker
				// renewed. OutOfMemoryError is an Error, so it needs its own catch.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					try {
						Bitmap bm = getBitmap(cachePathString);
						_bitmapPath = cachePathString;
						_data = bm;
					} catch (OutOfMemoryError e) {
						_data = null;
						_bitmapPath = null;
					}
					// the cached file is still current, so renew its cache time
					try {
						File auxFile = new File(getChachPath(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
						auxFile.delete();
						FileOutputStream out2;
						out2 = new FileOutputStream(auxFile);
						out2.write(0);
						out2.close();
					} catch (Exception e) {
					}
					break;
				}

				// Any status other than 200 or 304 ends the run with no data, and the delegate
				// gets false.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					break;
				}

				if (_contentType == ContentType.AUTO) {
					// Any Content-Type containing "text" counts as text, for example text/html;
					// everything else, application/json included, is handled as an image.
					_contentType = (conn.getContentType().indexOf("text") != -1) ? ContentType.TEXT : ContentType.IMAGE;
				}

				if (_contentType == ContentType.TEXT) {
					StringBuilder string = new StringBuilder();
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					try {
						while ((line = in.readLine()) != null) {
							// Each line, including the last, gets exactly one trailing newline.
							string.append(line + '\n');
						}
					} finally {
						in.close();
					}
					_data = string.toString();
					break;
				} else {
					// Streams the body into the cache file in 8192-byte chunks. On an IOException
					// the partial file is deleted so it cannot be decoded later.
					byte[] buffer = new byte[8192];
					int downloadedBytes = -1;
					FileOutputStream out = null;

					File file = new File(cachePathString);
					try {
						out = new FileOutputStream(file);
						InputStream in = conn.getInputStream();
						try {
							while ((downloadedBytes = in.read(buffer)) >= 0) {
								out.write(buffer, 0, downloadedBytes);
							}
						} finally {
							in.close();
						}
						out.close();
						// Setting the file time to the server's Last-Modified makes later
						// conditional requests send that value. The marker is rewritten only in
						// this case, restarting the two-hour window.
						if (conn.getLastModified() > 0) {
							file.setLastModified(conn.getLastModified());
							try {
								File auxFile = new File(getChachPath(), "/" + _mdURL + CACHE_FILE_TIME_EXT);
								auxFile.delete();
								FileOutputStream out2;
								out2 = new FileOutputStream(auxFile);
								out2.write(0);
								out2.close();
							} catch (Exception e) {
							}
						}
					} catch (IOException e) {
						try {
							out.close();
						} catch (Exception e1) {
						}
						file.delete();
					} catch (Exception e) {
					}
				}

				// Reached for images only. If the saved file cannot be decoded, bm is null, the
				// size check throws and is swallowed, and _data ends null.
				Bitmap bm = getBitmap(cachePathString);
				do {
					try {
						int max = Math.max(bm.getWidth(), bm.getHeight());
						// An image whose longer side exceeds 4096 px is scaled to fit with its
						// ratio kept: 8000 x 3000 becomes 4096 x 1536 (4096 * 3000 / 8000). The
						// smaller copy then overwrites the cache file.
						if (max <= 4096) {
							break;
						}
						int width, height;
						if (bm.getWidth() > bm.getHeight()) {
							width = 4096;
							height = (4096 * bm.getHeight()) / bm.getWidth();
						} else {
							height = 4096;
							width = (4096 * bm.getWidth()) / bm.getHeight();
						}
						bm = Bitmap.createScaledBitmap(bm, width, height, true);
						ImageUtil.saveBitmap(bm, cachePathString);
					} catch (Exception e) {
					}
					break;
				} while (false);
				try {
					_bitmapPath = cachePathString;
					_data = bm;
				} catch (Exception e) {
					_data = null;
					_bitmapPath = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				_errorMessage = e.getMessage();
			}
		} while (false);

		// Success means data was produced; preProcess runs here on the worker thread before the
		// result is posted.
		final boolean ok = _data != null;

		if (ok) {
			preProcess();
		}

		// The delegate is read only when the posted runnable runs, so a setDelegate call made
		// before then changes who receives the result.
		if (_handler != null) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (_delegate != null) {
						_delegate.onResult(AsyncDownloader.this, ok);
					}
				}
			});
		}
	}

	protected void preProcess() {

	}

	/**
	 * Queues run() on the shared pool and returns at once.
	 */
	public synchronized void start() {
		_threadPool.execute(new Runnable() {
			@Override
			public void run() {
				AsyncDownloader.this.run();
			}
		});
	}
}

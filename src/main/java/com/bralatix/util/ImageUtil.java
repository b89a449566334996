package com.bralatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	public interface OnDecodeListener {
		void onStart();
		void onDecode(Bitmap bm);
	}

	/**
	 * A maxSize of 0 or less decodes at full size. Otherwise the image is downsampled by powers of two
	 * while both sides stay at least maxSize. Returns null when the file is not an image.
	 */
	public static Bitmap decodeImage(String path, int maxSize) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (maxSize > 0) {
			o.inJustDecodeBounds = true;
			decode(path, o);
			int scale = 1;
			while (o.outWidth / (scale * 2) >= maxSize && o.outHeight / (scale * 2) >= maxSize)
				scale *= 2;
			o = new BitmapFactory.Options();
			o.inSampleSize = scale;
		}
		return decode(path, o);
	}

	private static Bitmap decode(String path, BitmapFactory.Options o) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap to path as PNG, replacing the file.
	 */
	public static boolean saveBitmap(Bitmap bm, String path) {
		boolean ret = false;
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				ret = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Calls onStart at once, decodes on a thread of its own and hands the bitmap (null on failure)
	 * to onDecode on the main thread.
	 */
	public static void decodeImageAsync(Context context, final String path, final int maxSize, final OnDecodeListener listener) {
		final Handler handler = new Handler(context.getMainLooper());
		listener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					bm = decodeImage(path, maxSize);
				} catch (Throwable e) {
				}
				final Bitmap result = bm;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDecode(result);
					}
				});
			}
		}).start();
	}
}

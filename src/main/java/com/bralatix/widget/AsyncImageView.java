/*
 * Shows a picture fetched from an http or https URL through the shared ImageContainer, or decoded
 * in the background from any other path, and falls back to a default drawable. setURL stores the
 * requested URL in _url and starts the load. The container answers through onReceived or onError,
 * the decoder through its listener, and each answer is applied only while it matches _url, so late
 * results for an earlier URL are dropped. Each applied outcome is also reported to the optional
 * OnLoadListener, with null when no bitmap was shown.
 */
package com.bralatix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velbevan.bralatix.R;
import com.bralatix.util.ImageContainer;
import com.bralatix.util.ImageUtil;

//  利用手順
//  XMLからは url / default_image 属性を指定できる。
//  コードからは setURL(url, maxSize) / setDefaultImage(resId) を使う。
//  urlがhttp/httpsの場合はImageContainer経由で取得し、それ以外はローカルのパスとしてデコードする。
//  urlが空、または読込に失敗した場合はdefault_imageで指定した画像を表示する。

public class AsyncImageView extends ImageView implements ImageContainer.ImageContainerDelegate {
	
	public interface OnLoadListener {
		public void onLoad(Bitmap image);
	}	
	
	/**
	 * Shown for an empty URL or a failed load; null when the resource id was 0.
	 */
	Drawable _defaultImage;
	/**
	 * The URL whose result may still be shown; every callback compares its own URL with this one
	 * to discard stale results.
	 */
	String _url;
	Animation _myFadeInAnimation;
	OnLoadListener _listener;		
	
	/* コード生成用コンストラクタ */
	public AsyncImageView(Context context) {		
		super(context);
		init(context, null);
	}
	
	/* xml生成用コンストラクタ */
	public AsyncImageView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		init(context, attrs);		
	}
	
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		init(context, attrs);		
	}
	
	public AsyncImageView(Context context, String strURL) {
		super(context);
		if (strURL!=null) {
			setURL(strURL, 0);
		}
	}
	
	private void init(Context con, AttributeSet attrs) {
		_myFadeInAnimation = AnimationUtils.loadAnimation( getContext(), R.anim.bralatix_fade_in);
		
		String strURL = null;
		if (attrs!=null) {
			strURL = attrs.getAttributeValue(null,"url");
		}
		if (strURL!=null) {
			final String url = strURL;
			// Loading is deferred with post so that it runs after init has finished, including
			// setDefaultImage below, so a failed load can already fall back to the default image.
			post(new Runnable() {
				@Override
				public void run() {
					AsyncImageView.this.setURL(url, 0);
				}
			});
		}
		
		int defImageID = 0;
		if (attrs!=null) {
			defImageID = attrs.getAttributeResourceValue(null,"default_image", 0);
		}
		setDefaultImage(defImageID);
	}
	
	/**
	 * 画像の読込完了時のfadeInアニメーションを有効/無効にする
	 */
	public void setEnableAnimation(boolean b) {
		if (b) {
			_myFadeInAnimation = AnimationUtils.loadAnimation( getContext(), R.anim.bralatix_fade_in);
		} else {
			_myFadeInAnimation = null;
		}
	}
	
	/**
	 * Sets _url to "" so that results still arriving for the earlier URL no longer match and are
	 * ignored; the image on screen is not changed.
	 */
	public void emptyURL() {
		_url = "";
	}
	
	public void setOnLoadListener(OnLoadListener l) {
		_listener = l;
	}
	
	/* urlが空の場合や読込失敗時に表示するデフォルト画像をリソースIDで指定する (0なら画像なし) */
	public void setDefaultImage(int id) {
		_defaultImage =  id == 0 ? null : getContext().getResources().getDrawable(id);
	}
	
	/** url での画像をセット.
	urlがnullの時はデフォルト画像をセット
	@return true=画像を読み込もうとした false=画像はセットしなかったが、デフォルトイメージをセットした(ナニもセットしていない状態にすると前の画像が残ってしまうの) */
	public boolean setURL(String url, int maxSize) {
		_url = url;
		// The listener is told null on a later pass of the calling thread's looper, which new
		// Handler() requires that thread to have.
		if (url == null || url.length() == 0) {
			setImageDrawable(_defaultImage);
			Handler handler = new Handler();
			handler.post( new Runnable() {
				@Override
				public void run() {
					if (_listener!=null) {
						_listener.onLoad(null);
					}
				}
			});
			return false;
		}
		
		_url = url;
		try {
			Uri uri = Uri.parse(url);
			if (uri.getScheme()!=null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
				final ImageContainer ic = ImageContainer.instance();
				// The returned bitmap is shown at once and, when non-null, reported to the
				// listener on a later looper pass; this view is passed as the delegate whose
				// onReceived or onError apply a later result for this url.
				final Bitmap bm = ic.get(getContext(), url, maxSize, this);
				
				setImageBitmap(bm);
				if (bm!=null) {
					Handler handler = new Handler();
					handler.post( new Runnable() {
						@Override
						public void run() {
							if (_listener!=null) {
								_listener.onLoad(bm);
							}
						}
					});
				}
			} else {
				
				ImageUtil.decodeImageAsync(getContext(), url, maxSize, new ImageUtil.OnDecodeListener() {
					@Override
					public void onStart() {}
					@Override
					public void onDecode(Bitmap bm) {
						// A result for a path no longer shown is dropped. A null result shows the
						// default image and tells the listener null.
						if (getURL()==null || getURL().compareTo(url)!=0) {
							return;
						}
						if (bm==null) {
							setImageDrawable(_defaultImage);
						} else {
							setImageBitmap(bm);
						}
						if (_listener!=null) {
							_listener.onLoad(bm);
						}
					}
				});
			}
		} catch (Exception ex) {}
		
		// Any exception while parsing or starting the load is swallowed, so true means only that a
		// non-empty URL was accepted.
		return true;
	}
	
	public String getURL() {
		return _url;
	}

	/**
	 * Only the ImageContainer callbacks arrive here, so the fade-in plays for downloaded images
	 * but not for locally decoded ones.
	 */
	public void onImageCompleted(Bitmap bm) {
		if (bm==null) {
			setImageDrawable(_defaultImage);
		} else {
			setImageBitmap(bm);
			if (_myFadeInAnimation!=null) {
				startAnimation(_myFadeInAnimation);
			}			
		}
		if (_listener!=null) {
			_listener.onLoad(bm);
		}
	}
	
	@Override
	public void onReceived(String url, Bitmap bitmap) {
		// compareTo()==0 is an exact string match; when _url is null or holds a different URL, the
		// result is ignored.
		if (getURL()!=null && getURL().compareTo(url)==0) {
			onImageCompleted(bitmap);	
		}		
	}
	
	@Override
	public void onError(String url) {
		if (getURL()!=null && getURL().compareTo(url)==0) {
			onImageCompleted(null);
		}
	}
}

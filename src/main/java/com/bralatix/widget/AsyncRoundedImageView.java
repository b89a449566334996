/*
 * Shows a picture from an http or https URL through the shared ImageContainer, or decoded in the
 * background from any other path, inside the rounded view it extends, and falls back to a default
 * drawable. setURL stores the requested URL in _url, and onReceived, onError and the decoder's
 * onDecode apply a result only while it still matches _url; each applied outcome goes to the
 * optional OnLoadListener. onMeasure sizes the view from _ratio, which is width divided by height
 * and is set from XML, setRatio or setRatioWithText. A non-negative ratio derives one side from
 * the other, a value below -1 follows the drawable's own proportions, and values from -1 up to 0
 * leave measuring to the superclass.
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

import com.velbevan.bralatix.R;
import com.bralatix.util.ImageContainer;
import com.bralatix.util.ImageUtil;

//  利用手順
//  XMLからは url / ratio / default_image 属性を指定できる。
//  コードからは setURL(url, maxSize) / setRatio(ratio) / setDefaultImage(resId) を使う。
//  urlがhttp/httpsの場合はImageContainer経由で取得し、それ以外はローカルのパスとしてデコードする。
//  urlが空、または読込に失敗した場合はdefault_imageで指定した画像を表示する。

public class AsyncRoundedImageView extends RoundedImageView implements ImageContainer.ImageContainerDelegate {

	public interface OnLoadListener {
		public void onLoad(Bitmap image);
	}
	
	Drawable _defaultImage;
	String _url;
	Animation _myFadeInAnimation;
	OnLoadListener _listener;
	
	/**
	 * Defaults to -1, which onMeasure treats as no ratio.
	 */
	float _ratio = -1;

	/* コード生成用コンストラクタ */
	public AsyncRoundedImageView(Context context) {
		super(context);
		init(context, null);
	}

	/* xml生成用コンストラクタ */
	public AsyncRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AsyncRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public AsyncRoundedImageView(Context context, String strURL) {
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
			// Deferred with post so that it runs after init has finished, including
			// setDefaultImage below, so a failed load can already fall back to the default image.
			post(new Runnable() {
				@Override
				public void run() {
					AsyncRoundedImageView.this.setURL(url, 0);
				}
			});
		}

		if (attrs!=null) {
			// A missing ratio attribute gives -1, the no-ratio case.
			_ratio = attrs.getAttributeFloatValue(null,"ratio", -1);
		}
		
		int defImageID = 0;
		if (attrs!=null) {
			defImageID = attrs.getAttributeResourceValue(null,"default_image", 0);
		}
		setDefaultImage(defImageID);
	}

	/**
	 * 画像のサイズに関する縦横比(幅/高さ)をセットする。<br>
	 * -1以上の負の値を渡すと縦横比の設定を無効にし、-1未満なら画像本来の縦横比に合わせる
	 */
	public void setRatio(float ratio) {
		// Only the next measure pass sees the new value; this method does not request a layout.
		_ratio = ratio;
	}

	/**
	 * 写真のサイズをテキスト値[widthxheight]から縦横比を求める。解析できない場合はratioDefaultを使う
	 */
	public void setRatioWithText(String text, float ratioDefault) {
		try {
			// "1200x800" gives 1200/800 = 1.5; text without "x", a non-number or null text falls
			// back to ratioDefault, but "100x0" gives infinity because float division does not
			// throw.
			String[] vals = text.split("x");
			_ratio = Float.valueOf(vals[0])/Float.valueOf(vals[1]);
		} catch (Exception ex) {
			_ratio = ratioDefault;
		}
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

	public void emptyURL() {
		// Results still arriving for the earlier URL stop matching and are ignored; the image on
		// screen stays as it is.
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
		if (url == null || url.length() == 0) {
			setImageDrawable(_defaultImage);
			// The listener is told null on a later pass of the calling thread's looper, which new
			// Handler() requires that thread to have.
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
				// The returned bitmap is shown at once and, when non-null, reported on a later
				// looper pass; this view is the delegate whose onReceived or onError apply a later
				// result for this url.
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

		// Exceptions during parsing or starting the load are swallowed, so true means only that a
		// non-empty URL was accepted.
		return true;
	}

	public String getURL() {
		return _url;
	}

	/**
	 * Only the ImageContainer callbacks reach this method, so locally decoded images appear
	 * without the fade-in.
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Below -1, the drawable's own proportions are used; when no drawable is set yet,
		// measuring falls back to the superclass.
		if (_ratio < -1) {
			boolean fixedWidth = measureFixedWidth(widthMeasureSpec, heightMeasureSpec);
			if (!fixedWidth) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (_ratio < 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			int finalWidth;

			// An exact positive width wins, and the height becomes width / ratio: 300 at ratio 1.5
			// gives 200.
			if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {

				// Width is fixed
				finalWidth = widthSize;

			} else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {

				// Height is fixed: it stays, and the width follows from the ratio
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(heightSize * _ratio), MeasureSpec.EXACTLY), heightMeasureSpec);
				// With an exact height of 200 and ratio 1.5, the width spec is exactly 300, and
				// the height spec passes through unchanged.
				return;
			} else {

				// We have no restrictions, use the smaller of width and height
				if (widthSize < heightSize) {
					finalWidth = widthSize;
				} else {
					finalWidth = heightSize;
				}
			}

			int finalMeasureSpecWidth = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
			// The cast truncates: width 100 at ratio 1.5 gives height 66.
			int finalMeasureSpecHeight = MeasureSpec.makeMeasureSpec((int)(finalWidth / _ratio), MeasureSpec.EXACTLY);

			super.onMeasure(finalMeasureSpecWidth, finalMeasureSpecHeight);
		}
	}

	// 幅を基準に、画像本来の縦横比で高さを決める
	protected boolean measureFixedWidth(int widthMeasureSpec, int heightMeasureSpec) {
		boolean bRet = false;
	    Drawable d = getDrawable();
	    if (d != null) {
	        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	        // A width of 300 with a 640x480 drawable gives ceil(300*480/640) = 225; the width size
	        // is used whatever its mode, and with no drawable false is returned without measuring.
	        int height = (int) Math.ceil((float) widthSize * (float) d.getIntrinsicHeight() /  
	        		(float) d.getIntrinsicWidth());  
	        setMeasuredDimension(widthSize, height);
			bRet = true;
	    }
		return bRet;
	}	
}

/*
 * Shows a busy indicator, which is either a platform spinner or a frame animation from an
 * animation-list resource, centred in a full-size backdrop layout, and removes it again. The
 * constructors decide which indicator is built: those taking a resource id create the image view
 * and leave the spinner null, and the others create a spinner. show() puts the chosen view into
 * the backdrop and attaches it to the held parent or adds it as a window through the window
 * manager. hide() detaches it from whichever place it went. Exceptions are caught and discarded
 * throughout, so a failure leaves the indicator unshown instead of throwing.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class Indicator {
	Context _context = null;
	ProgressBar _prog = null;
	ImageView _imageView = null;
	WindowManager _wm = null;
	/**
	 * Size of the indicator view inside the backdrop; only the six-argument constructor changes
	 * these from WRAP_CONTENT.
	 */
	int _width = ViewGroup.LayoutParams.WRAP_CONTENT;
	int _height = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Held weakly; a null or cleared parent sends show() down the window-manager path.
	 */
	WeakReference<ViewGroup> _parentView;
	RelativeLayout _layoutBack;

	public Indicator(Context context) {
		try {
			_context = context;
			_prog = new ProgressBar(_context);
			_parentView = new WeakReference<ViewGroup>(null);
			_layoutBack = new RelativeLayout(_context);
			_wm = (WindowManager) _context.getSystemService(Activity.WINDOW_SERVICE);
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	public Indicator(Context context, Drawable backgroundDrawable) {
		try {
			_context = context;
			_prog = new ProgressBar(_context);
			_parentView = new WeakReference<ViewGroup>(null);
			_layoutBack = new RelativeLayout(_context);
			_wm = (WindowManager) _context.getSystemService(Activity.WINDOW_SERVICE);

			// setBackground exists from API 16; older releases take setBackgroundDrawable. A null
			// drawable leaves the backdrop without a background.
			if (backgroundDrawable != null)
				if ( Build.VERSION.SDK_INT >= 16) {
					_layoutBack.setBackground(backgroundDrawable);
				}else{
					_layoutBack.setBackgroundDrawable(backgroundDrawable);
				}
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	public Indicator(Context context, ViewGroup parent, int animationListResId, Drawable backgroundDrawable) {
		try {
			_context = context;
			_layoutBack = new RelativeLayout(_context);
			// No spinner is created here, so _prog stays null and show() always takes the
			// image-view branch.
			_parentView = new WeakReference<ViewGroup>(parent);
			_imageView = new ImageView(context);
			// The resource must be an animation-list, because show() and hide() cast this
			// background to AnimationDrawable.
			_imageView.setBackgroundResource(animationListResId);
			_wm = (WindowManager) _context.getSystemService(Activity.WINDOW_SERVICE);

			if (backgroundDrawable != null)
				if ( Build.VERSION.SDK_INT >= 16) {
					_layoutBack.setBackground(backgroundDrawable);
				}else{
					_layoutBack.setBackgroundDrawable(backgroundDrawable);
				}
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
	public Indicator(Context context, ViewGroup parent, int animationListResId, Drawable backgroundDrawable, int width, int height) {
		try {
			_context = context;
			_layoutBack = new RelativeLayout(_context);
			_parentView = new WeakReference<ViewGroup>(parent);
			_imageView = new ImageView(context);
			_imageView.setBackgroundResource(animationListResId);
			_width = width;
			_height = height;
			_wm = (WindowManager) _context.getSystemService(Activity.WINDOW_SERVICE);

			if (backgroundDrawable != null)
				if ( Build.VERSION.SDK_INT >= 16) {
					_layoutBack.setBackground(backgroundDrawable);
				}else{
					_layoutBack.setBackgroundDrawable(backgroundDrawable);
				}
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
	public Indicator(Context context, ViewGroup parent, Drawable backgroundDrawable) {
		try {
			_context = context;
			_prog = new ProgressBar(_context);
			_parentView = new WeakReference<ViewGroup>(parent);
			_layoutBack = new RelativeLayout(_context);
			_wm = (WindowManager) _context.getSystemService(Activity.WINDOW_SERVICE);

			if (backgroundDrawable != null)
				if ( Build.VERSION.SDK_INT >= 16) {
					_layoutBack.setBackground(backgroundDrawable);
				}else{
					_layoutBack.setBackgroundDrawable(backgroundDrawable);
				}
		} catch (Exception e) {
		}
	}

	public void show() {
		this.show(false);
	}

	public void show(boolean touchable) {
		try {
			// These window parameters matter only when the backdrop goes to the window manager.
			// With touchable false, NOT_FOCUSABLE|NOT_TOUCHABLE lets touches pass to the windows
			// below; with true the flags are 0 and the overlay takes them.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT
					, WindowManager.LayoutParams.MATCH_PARENT
					, WindowManager.LayoutParams.TYPE_APPLICATION
					, (!touchable ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							: 0), PixelFormat.TRANSLUCENT);

			RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			paramsBack.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_width, _height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

			// Clears the previous child so a repeated show() does not add a view that still has a
			// parent, which Android rejects with an exception.
			_layoutBack.removeAllViews();

			if (_imageView != null) {
				_layoutBack.addView(_imageView, params);
				ViewGroup parent = _parentView.get();

				// The animated indicator is embedded only in a RelativeLayout parent; any other
				// parent, or none, makes it a separate window.
				if (parent!=null && parent instanceof RelativeLayout) {
					parent.addView(_layoutBack, paramsBack);
					_layoutBack.bringToFront();
				} else {
					_wm.addView(_layoutBack, lp);
				}
				_layoutBack.setVisibility(View.VISIBLE);

				// Started after attaching; the cast fails for a background that is not an
				// animation-list.
				AnimationDrawable frameAnimation = (AnimationDrawable) _imageView.getBackground();
				frameAnimation.start();
			} else {
				if (_prog != null) {
					_layoutBack.addView(_prog, params);
					ViewGroup parent = _parentView.get();

					// With a live parent the spinner never uses the window manager; it is added
					// only when that parent is a RelativeLayout or LinearLayout.
					if (parent != null) {
						if (parent instanceof RelativeLayout) {
							parent.addView(_layoutBack, paramsBack);
						}else if (parent instanceof LinearLayout) {
							parent.addView(_layoutBack, paramsBack);
						}

						_layoutBack.bringToFront();
					} else {
						_wm.addView(_layoutBack, lp);
					}
					_layoutBack.setVisibility(View.VISIBLE);
				} 
			}
		} catch (Exception e) {
		}
	}

	public void hide() {
		try {
			// If the backdrop was added to a parent rather than the window manager, removeView
			// throws here and the later parent removal detaches it.
			_layoutBack.setVisibility(View.GONE);
			_layoutBack.removeAllViews();
			_wm.removeView(_layoutBack);
		} catch (Exception e) {}

		// Each removal sits in its own try so the null view of the unused indicator type does not
		// stop the remaining steps.
		try {
			((ViewGroup) _prog.getParent()).removeView(_prog);
		} catch (Exception e) {}

		try {
			((ViewGroup) _imageView.getParent()).removeView(_imageView);
		} catch (Exception e) {}

		try {
			((ViewGroup) _layoutBack.getParent()).removeView(_layoutBack);
		} catch (Exception e) {}

		// In the spinner case _imageView is null, so this block ends at the first call.
		try {
			AnimationDrawable frameAnimation = (AnimationDrawable) _imageView.getBackground();
			frameAnimation.stop();
			_wm.removeView(_layoutBack);
		} catch (Exception e) {}
	}
}

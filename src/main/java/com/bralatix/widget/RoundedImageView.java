/*
 * Clips an ImageView's drawing to a rounded rectangle covering the whole view. Each constructor
 * sets the corner radius from 8dp in pixels, and onDraw rebuilds the clip path from the current
 * size before ImageView draws inside it.
 */
package com.bralatix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to a rectangle with rounded corners (8dp radius).
 */
public class RoundedImageView extends ImageView {
	private final Path _clip = new Path();
	private final RectF _rect = new RectF();
	private float _radius;

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		_radius = 8 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		_rect.set(0, 0, getWidth(), getHeight());
		_clip.reset();
		_clip.addRoundRect(_rect, _radius, _radius, Path.Direction.CW);
		// save and restore keep the clip from reaching later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(_clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

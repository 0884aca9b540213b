/*
 * Turns a bitmap background into a tile repeated in both directions, sized to the view's width.
 * When a layout pass changes the bounds and the measured width differs from the last one, the
 * current bitmap is scaled to a width-by-width square and set as the new background.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class OOOStripeView extends View {

	/**
	 * Width the current tiled background was built for. It starts at 0, so the first positive
	 * width always builds a tile.
	 */
	private int tiledWidth = 0;

	public OOOStripeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public OOOStripeView(Context context) {
		this(context, null);
	}

	public OOOStripeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OOOStripeView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			final int width = getMeasuredWidth();
			if (width > 0 && tiledWidth != width) {
				final Drawable background = getBackground();
				if (background instanceof BitmapDrawable) {
					// The replacement is itself a BitmapDrawable, so a later width change rescales
					// the already-scaled bitmap rather than the first one.
					final Bitmap tiledBitmap = Bitmap.createScaledBitmap(
							((BitmapDrawable) background).getBitmap(), width, width, false);
					final BitmapDrawable tiledDrawable = new BitmapDrawable(tiledBitmap);
					tiledDrawable.mutate();
					tiledDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					setBackground(tiledDrawable);
					tiledWidth = width;
				}
			}
		}
	}
}

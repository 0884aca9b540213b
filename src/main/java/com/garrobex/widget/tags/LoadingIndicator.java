/*
 * Spins a drawable and hands each frame to listeners as a bitmap. start wraps the drawable in a
 * RotateDrawable and runs an endless animator over its level. On every update the current rotation
 * is rendered into a fresh bitmap and passed to the BitmapListener, which addListener turns into a
 * BitmapListenerSet once a second distinct listener joins. stop drops the rotation, after which
 * getBitmap returns null.
 */
package com.garrobex.widget.tags;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

public class LoadingIndicator {

    RotateDrawable rotateDrawable;
    Drawable drawable;
    ObjectAnimator rotateAnimator;
    BitmapListener listener;

    public LoadingIndicator(Drawable drawable, BitmapListener listener) {
        this.drawable = drawable;
        this.listener = listener;
    }

    public void start() {
        // Repeated calls while running do nothing, because the RotateDrawable doubles as the
        // running flag.
        if(rotateDrawable == null) {
            rotateDrawable = new RotateDrawable();
            rotateDrawable.setPivotXRelative(true);
            rotateDrawable.setPivotX(0.5f);
            rotateDrawable.setPivotYRelative(true);
            rotateDrawable.setPivotY(0.5f);
            rotateDrawable.setFromDegrees(0);
            rotateDrawable.setToDegrees(360);
            rotateDrawable.setDrawable(drawable);

            // Levels 0 to 10000 map onto 0 to 360 degrees, with a linear interpolator and one turn
            // every 1200 ms. At 300 ms the level is 2500, a quarter turn of 90 degrees.
            rotateAnimator = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.addUpdateListener(updateListener);
            rotateAnimator.setDuration(1200);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.start();
        }

    }

    public void stop() {
        if(rotateDrawable != null) {
            // Because the RotateDrawable is cleared before end(), any update that end() fires
            // reaches listeners with a null bitmap from getBitmap.
            rotateDrawable = null;
            rotateAnimator.end();
            rotateAnimator = null;
        }
    }

    Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Needs a wrapped drawable with a positive intrinsic size, otherwise returns null. Each
        // call allocates a new bitmap of that size and draws the current rotation into it.
        if (rotateDrawable != null && rotateDrawable.getDrawable() != null && rotateDrawable.getIntrinsicWidth() > 0 && rotateDrawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(rotateDrawable.getIntrinsicWidth(), rotateDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            rotateDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            rotateDrawable.draw(c);
        }
        return bitmap;
    }

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if(listener != null) {
                listener.onFrame(getBitmap());
            }
        }
    };

    /**
     * Null is ignored, a listener identical to the current single listener is not added twice, and
     * the set itself skips duplicates.
     */
    public void addListener(BitmapListener listener) {
        if(listener != null) {
            if(this.listener == null) {
                this.listener = listener;
            } else if(this.listener instanceof BitmapListenerSet) {
                ((BitmapListenerSet) this.listener).add(listener);
            } else if(listener != this.listener){
                BitmapListenerSet set = new BitmapListenerSet();
                set.add(this.listener);
                set.add(listener);
                this.listener = set;
            }
        }
    }

    class BitmapListenerSet implements BitmapListener {
        private ArrayList<BitmapListener> listeners = new ArrayList<BitmapListener>();

        @Override
        public void onFrame(Bitmap bitmap) {
            for(BitmapListener listener : listeners) {
                listener.onFrame(bitmap);
            }
        }

        public void add(BitmapListener listener) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public interface BitmapListener {
        public void onFrame(Bitmap bitmap);
    }
}

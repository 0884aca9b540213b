/*
 * Draws a bitmap clipped to an oval, with an optional stroked border, as an Android Drawable. The
 * bitmap is scaled once to the starting bounds and painted through a clamped BitmapShader. On each
 * bounds change the shader's matrix is rebuilt to stretch it over the new bounds, and the oval's
 * rectangle is recomputed. With the border on, the oval is inset by half the stroke width so the
 * stroke fits inside the bounds.
 */
package com.garrobex.widget.tags.internal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

@SuppressWarnings("WeakerAccess")
public class CircleDrawable extends Drawable {

  private final Paint fillPaint = new Paint();
  private RectF bounds;
  private Bitmap bitmap;
  private RectF drawRect;
  private final Paint borderPaint = new Paint();
  private boolean borderEnabled = false;

  public CircleDrawable(final Resources res, int resId) {
    initFromBitmap(BitmapFactory.decodeResource(res, resId));
  }

  public CircleDrawable(Bitmap bitmap) {
    initFromBitmap(bitmap);
  }

  public CircleDrawable(Bitmap bitmap, Rect bounds) {
    init(bitmap, bounds);
  }

  private void initFromBitmap(Bitmap bitmap) {
    init(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
  }

  private void init(Bitmap bitmap, Rect bounds) {
    // Init border paint

    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(0xFF989897);
    borderPaint.setAntiAlias(true);

    // Set bitmap

    this.bounds = new RectF(bounds);
    // this.bounds is assigned first because setBounds can call onBoundsChange, which writes into
    // it and sets drawRect; the shader is not set yet, so the matrix update there returns early
    // and is repeated at the end.
    setBounds(bounds);
    this.bitmap = Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), false);
    fillPaint.setAntiAlias(true);
    fillPaint.setDither(true);
    fillPaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    updateShaderMatrix();
  }

  private void updateShaderMatrix() {
    Shader shader = fillPaint.getShader();
    if (shader == null || bitmap == null) {
      return;
    }
    Matrix matrix = new Matrix();
    // FILL scales each axis on its own: a 100x100 bitmap on 200x100 bounds is scaled by 2 in x and
    // by 1 in y.
    matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds,
        Matrix.ScaleToFit.FILL);
    shader.setLocalMatrix(matrix);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawOval(drawRect, fillPaint);
    if (borderEnabled) {
      canvas.drawOval(drawRect, borderPaint);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    if (fillPaint.getAlpha() != alpha) {
      fillPaint.setAlpha(alpha);
      invalidateSelf();
    }
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    fillPaint.setColorFilter(cf);
    invalidateSelf();
  }

  @Override
  public int getAlpha() {
    return fillPaint.getAlpha();
  }

  @Override
  public int getOpacity() {
    // Corners outside the oval stay undrawn, so the drawable is never fully opaque.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicHeight() {
    return bitmap.getHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return bitmap.getWidth();
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    this.bounds.set(bounds);
    drawRect = computeDrawRect();
    updateShaderMatrix();
    super.onBoundsChange(bounds);
  }

  public void setBorderEnabled(boolean borderEnabled) {
    this.borderEnabled = borderEnabled;
    drawRect = computeDrawRect();
  }

  public void setBorderWidth(float borderWidth) {
    borderPaint.setStrokeWidth(borderWidth);
    drawRect = computeDrawRect();
  }

  private RectF computeDrawRect() {
    if (!borderEnabled) {
      // Returns the bounds object itself, so later bounds.set calls also move drawRect.
      return bounds;
    } else {
      RectF newRect = new RectF(bounds);
      // The stroke is centered on the oval's edge, so insetting by half its width keeps it inside
      // the bounds; width 4 on 0..100 gives 2..98.
      newRect.inset(borderPaint.getStrokeWidth() / 2, borderPaint.getStrokeWidth() / 2);
      return drawRect = newRect;
    }
  }

}

/*
 * Turns contact photos into square drawables that can be clipped to a circle, for use in
 * participant tags. loadPhotoBitmap reads the image behind a content URI, or the bundled default
 * contact picture when there is no URI or no stream. It then scales that image to a size-by-size
 * square, which makeCircularDrawable copies onto a transparent canvas.
 */
package com.garrobex.common.ui.participanttags;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.R;
import com.garrobex.common.ui.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static class to help load scaled bitmaps
 */
public final class BitmapLoader {
  /** Copy a bitmap into a square drawable, optionally clipped to a circle */
  public static BitmapDrawable makeCircularDrawable(final Context context, final Bitmap bitmap, final boolean clipToCircle) {
    Preconditions.checkNotNull(context, "BitmapLoader: context argument must be valid");
    Preconditions.checkNotNull(bitmap, "BitmapLoader: bitmap argument must not be null");

    // Only the width is read, so the output is width by width; the callers shown here pass
    // loadPhotoBitmap's square result.
    final int size = bitmap.getWidth();

    final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(output);
    final Paint paint = new Paint();
    paint.setAntiAlias(true);

    if (clipToCircle) {
      // The opaque circle drawn first acts as the mask: with SRC_IN, the bitmap drawn next keeps
      // only the pixels inside the circle, so the corners stay transparent. For size 84 the circle
      // is centred at (42, 42) with radius 42.
      canvas.drawCircle(size / 2, size / 2, size / 2, paint);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }
    final Rect rect = new Rect(0, 0, size, size);
    canvas.drawBitmap(bitmap, rect, rect, paint);
    return new BitmapDrawable(context.getResources(), output);
  }

  /** Load a bitmap from a photo uri */
  public static Bitmap loadPhotoBitmap(final Context context, final Uri photoUri, final int size) {
    Preconditions.checkNotNull(context, "BitmapLoader: context argument must be valid");
    final Resources resources = context.getResources();

    Bitmap bitmap = null;
    if (photoUri != null) {
      // try-with-resources closes the stream whether decoding succeeds or not.
      try (final InputStream inputStream = context.getContentResolver().openInputStream(photoUri)) {
        if (inputStream != null) {
          bitmap = BitmapFactory.decodeStream(inputStream);
        } else {
          bitmap = loadDefaultBitmap(resources);
        }
      } catch (final IOException e) {
        // An open failure leaves bitmap null, so this call returns null rather than falling back
        // to the default picture.
        Logger.error(LOG_TAG, e, "Couldn't open input stream for photo: %s", photoUri.toString());
      }
    } else {
      bitmap = loadDefaultBitmap(resources);
    }

    Bitmap result;
    if (bitmap == null) {
      Logger.warning(LOG_TAG, "Couldn't load a bitmap");
      result = null;
    } else {
      // Scales to exactly size by size without filtering and ignores the aspect ratio, so a
      // 400x300 photo with size 85 becomes 85x85.
      result = Bitmap.createScaledBitmap(bitmap, size, size, false);
    }

    return result;
  }

  /** Load the default contact picture bitmap */
  public static Bitmap loadDefaultBitmap(final Resources resources) {
    Preconditions.checkNotNull(resources, "BitmapLoader: resources argument must be valid");
    return BitmapFactory.decodeResource(resources, R.drawable.commonui_ic_contact_picture_holo_light);
  }

  private static final String LOG_TAG = "BitmapLoader";
}

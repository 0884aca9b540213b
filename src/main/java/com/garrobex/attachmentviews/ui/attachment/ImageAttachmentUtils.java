/*
 * Prepares image attachments for sending. decodeSampledBitmap reads an image from a content Uri,
 * picks a power-of-two sample size from the shared scaleFactor rule and turns the decoded bitmap
 * upright from its EXIF orientation. scaleBitmap applies the same rule to a bitmap that is already
 * decoded, and compressBitmap encodes the result in the format that getCompressFormat picks. The
 * Uri is opened separately for the bounds pass, the pixel decode and the EXIF read, because each
 * read consumes its stream. No state is kept between calls.
 */
package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.garrobex.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public class ImageAttachmentUtils {
    /**
     * Encodes at a fixed quality of 85. Android ignores the quality value for lossless PNG, so it
     * only affects lossy formats such as JPEG. The bytes are taken before the stream is closed,
     * and a failure while closing is only logged, so the data is still returned.
     */
    public static byte[] compressBitmap(final Bitmap bitmap, final Bitmap.CompressFormat format) {
        final org.apache.commons.io.output.ByteArrayOutputStream stream = new org.apache.commons.io.output.ByteArrayOutputStream();
        bitmap.compress(format, 85, stream);
        final byte[] data = stream.toByteArray();
        try {
            stream.flush();
            stream.close();
        } catch (final IOException ex) {
            Logger.d("ImageAttachmentUtilitie", ex, "Unable to close byte array output stream");
        }
        return data;
    }

    /**
     * Returns the factor by which both sides are multiplied, based on the larger side and the
     * scale level 1, 2 or 3. Below 1280 pixels the levels are fixed ratios, and at 1280 or more
     * they cap the larger side at 320, 640 or 1280 pixels. Scale 0 or any other value gives 1.0,
     * which means unchanged. Example: 2560x1920 at level 2 gives 640/2560 = 0.25, and 1000x800 at
     * level 2 gives 0.7.
     */
    private static double scaleFactor(int width, int height, int scale) {
        double factor = 1.0;
        // Use the larger of both dimensions.
        if (width > height) {
            // Only height is read below, so from here it holds the larger side.
            height = width;
        }
        if (scale != 0) {
            // A larger side of exactly 1280 takes the else branch, where level 3 gives 1280/1280 =
            // 1.0.
            if (height < 1280) {
                switch (scale) {
                    case 1:
                        factor = 0.5;
                        break;
                    case 2:
                        factor = 0.7;
                        break;
                    case 3:
                        factor = 0.85;
                        break;
                }
            } else {
                switch (scale) {
                    case 1:
                        factor = 320.0f / height;
                        break;
                    case 2:
                        factor = 640.0f / height;
                        break;
                    case 3:
                        factor = 1280.0f / height;
                        break;
                }
            }
        }
        return factor;
    }

    // Based on scale, scale bitmap appropriately.
    public static Bitmap scaleBitmap(Bitmap bitmap, final int scale) {
        if (bitmap != null) {
            final double factor = scaleFactor(bitmap.getWidth(), bitmap.getHeight(), scale);
            if (factor != 1.0) {
                // The int casts round down, so 2560x1920 at factor 0.25 becomes 640x480. Filtering
                // is off (false). A new bitmap is returned, and the input is not recycled here.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor), (int) (bitmap.getHeight() * factor), false);
            }
        }
        // A null input or a factor of 1.0 returns the same object that was passed in.
        return bitmap;
    }

    // Returns the compression format to use for the given MIME type.
    public static Bitmap.CompressFormat getCompressFormat(final String mimeType) {
        // mimeType must be non-null, because contentEquals is called on it directly. Matching is
        // exact and case-sensitive. Bitmap.CompressFormat has no BMP value, so BMP and every
        // unlisted type fall through to PNG.
        if (mimeType.contentEquals("image/jpeg") || mimeType.contentEquals("image/jpg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (mimeType.contentEquals("image/png") || mimeType.contentEquals("image/bmp")) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    // Checks whether the content type is a supported image file type:
    // PNG(png), JPEG(jpeg, jpg) or BMP(bmp).
    public static boolean isSupportedImageType(final String contentType) {
        boolean returnValue = false;
        // Null gives false instead of throwing. Matching is exact and case-sensitive, so a value
        // such as "image/JPEG", or one that carries parameters, counts as unsupported.
        if (contentType != null && (contentType.contentEquals("image/jpeg")
                || contentType.contentEquals("image/jpg")
                || contentType.contentEquals("image/jpeg")
                || contentType.contentEquals("image/png")
                || contentType.contentEquals("image/bmp"))) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Returns an upright, downsampled bitmap, or null when the bounds cannot be read or the decode
     * fails. An IOException from opening or closing the first stream propagates to the caller.
     */
    public static Bitmap decodeSampledBitmap(final Context context, final Uri uri, final int scale) throws IOException {
        Bitmap bitmap = null;

        // A security exception while reading the image yields no bitmap.
        try {
            try (final InputStream stream = context.getContentResolver().openInputStream(uri)) {
                // Only check the dimension first.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null.
                // It only fills outWidth and outHeight, which stay -1 when the data cannot be
                // decoded.
                BitmapFactory.decodeStream(stream, null, options);
                if (options.outWidth != -1 && options.outHeight != -1) {
                    final double factor = scaleFactor(options.outWidth, options.outHeight, scale);

                    // Calculate inSampleSize.
                    int sampleSize = Integer.highestOneBit((int) Math.floor(1 / factor));
                    // inSampleSize only downsamples by powers of two, so the factor is inverted,
                    // rounded down and reduced to a power of two. For example, 0.25 gives 4 and
                    // 0.5 gives 2. Factors of 0.7 or 0.85 give floor(1.43) or floor(1.18) = 1, so
                    // those levels decode at full size here. This check keeps the value at least
                    // 1.
                    if (sampleSize == 0) {
                        sampleSize = 1;
                    }

                    final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                    sampleOptions.inSampleSize = sampleSize;
                    // decodeBitmap opens the Uri again because the bounds pass has consumed this
                    // stream, which stays open until the outer try-with-resources ends.
                    bitmap = decodeBitmap(context, uri, sampleOptions);
                } else {
                    Logger.log("ImageAttachmentUtilitie", "Unable to scale bitmap %s", uri.getLastPathSegment());
                }
            }
        } catch (final SecurityException exception) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Reads EXIF through its own stream. Returns null when opening or parsing throws an
     * IOException, and applyExifOrientation treats that as no rotation.
     */
    private static android.media.ExifInterface getExifInterface(final Context context, final Uri uri) {
        android.media.ExifInterface exif = null;
        try (final InputStream stream = context.getContentResolver().openInputStream(uri)) {
            exif = new android.media.ExifInterface(stream);
        } catch (final IOException exception) {
            Logger.d("ImageAttachmentUtilitie", exception,
                    "Could not create ExifInterface from attachment image, uri: %s", uri.toString());
        }
        return exif;
    }

    // Maps an EXIF orientation value to a rotation in degrees.
    private static int exifOrientationToDegrees(final int exifOrientation) {
        // These are the EXIF orientation values for pure rotations: 6 is 90, 3 is 180 and 8 is 270
        // degrees. Mirrored and unknown values give 0, so no rotation is applied.
        int returnValue = 0;
        if (exifOrientation == 6) {
            returnValue = 90;
        } else if (exifOrientation == 3) {
            returnValue = 180;
        } else if (exifOrientation == 8) {
            returnValue = 270;
        }
        return returnValue;
    }

    /**
     * Orientation defaults to 1, the upright value, when the tag is absent. The rotation uses
     * filtering (true), and width and height swap for 90 and 270 degrees.
     */
    private static Bitmap applyExifOrientation(Bitmap bitmap, final android.media.ExifInterface exifInterface) {
        if ((bitmap != null) && (exifInterface != null)) {
            final int orientation = exifInterface.getAttributeInt("Orientation", 1);
            if (orientation != 1) {
                // Rotate the image into its correct orientation
                final int degrees = exifOrientationToDegrees(orientation);
                final Matrix m = new Matrix();
                m.preRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        return bitmap;
    }

    /**
     * Decodes with the given options, then rotates using EXIF that is read through a separate
     * stream. Returns null on an IOException or when decodeStream cannot decode the data.
     */
    private static Bitmap decodeBitmap(final Context context, final Uri uri, final BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try (final InputStream stream = context.getContentResolver().openInputStream(uri)) {
            // Create the actual bitmap.
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            bitmap = applyExifOrientation(bitmap, getExifInterface(context, uri));
        } catch (final IOException exception) {
            Logger.d("ImageAttachmentUtilitie", exception, "Could not create Bitmap from attachment image, uri: %s", uri.toString());
        }
        return bitmap;
    }
}

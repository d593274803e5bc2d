/*
 * Decodes images from file paths in two passes. The first reads only the bounds, and the second
 * decodes the pixels at the power-of-two sample size that calculateInSampleSize picks; the result
 * is then rotated by the angle readPictureDegree takes from EXIF. getLocalImageWidthAndHight uses
 * the same bounds pass and the same swap for quarter turns, so it reports upright dimensions
 * without decoding any pixels.
 */
package net.cynefen.ares.framework.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Decoding local images at a reduced size and upright, as their EXIF orientation says.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Decodes the image at path, sampled down by a power of two while it stays at least
     * width x height (no down-sampling for a size of 0), and turned upright. Null if it can't be
     * decoded.
     */
    public static Bitmap decodeScaleImage(String path, float width, float height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Width and height are swapped for quarter turns, so the sample size is chosen for the
        // image as it will be shown, not as it is stored.
        int degree = readPictureDegree(path);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        if (degree == 90 || degree == 270) {
            int t = srcWidth;
            srcWidth = srcHeight;
            srcHeight = t;
        }
        // For an unreadable file the bounds are -1, so the sample stays 1 and the second decode
        // returns null.
        options.inSampleSize = calculateInSampleSize(srcWidth, srcHeight, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the rotated pixels; createBitmap can hand back the same object,
        // which is why the identity check comes before recycling.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            // Recycling frees the unrotated pixels at once rather than waiting for garbage
            // collection, which matters for large photos.
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The width and height of the image at path as shown upright, as {width, height}; null if it
     * is not a readable image.
     */
    public static int[] getLocalImageWidthAndHight(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the bounds pass couldn't read the file as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int degree = readPictureDegree(path);
        if (degree == 90 || degree == 270) {
            return new int[]{options.outHeight, options.outWidth};
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    private static int calculateInSampleSize(int srcWidth, int srcHeight, float reqWidth,
            float reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            return sample;
        }
        // Doubling stops before either side would drop below the request. Example: 4000x3000 asked
        // at 1000x1000 checks 2000x1500 (kept, sample 2), then 1000x750 (750 too small), so the
        // result is 2.
        while (srcWidth / (sample * 2) >= reqWidth && srcHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The clockwise rotation in degrees that the image's EXIF orientation asks for; 0 without
     * one.
     */
    private static int readPictureDegree(String path) {
        try {
            // Files that ExifInterface can't open throw IOException and are treated as unrotated.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also land here, so those images are decoded
                // without rotation.
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "can't read EXIF of " + path, e);
            return 0;
        }
    }
}

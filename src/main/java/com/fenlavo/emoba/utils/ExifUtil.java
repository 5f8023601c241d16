/*
 * Reads the EXIF orientation tag of an image file and applies the matching rotation or mirror to
 * an already decoded bitmap of that file, so its pixels come out upright.
 */
package com.fenlavo.emoba.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifUtil {

    private static final String TAG = ExifUtil.class.getSimpleName();

    /**
     * Returns the bitmap turned upright according to the EXIF orientation of the image file it was
     * read from. Without orientation data, or if the file can't be read, the bitmap is returned as is.
     */
    public static Bitmap rotateBitmap(String imagePath, Bitmap bitmap) {
        int orientation;
        try {
            // A missing tag gives ORIENTATION_NORMAL, which reaches the default branch and returns
            // the bitmap unchanged.
            orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.d(TAG, "rotateBitmap: " + e.getMessage());
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal mirror has the same effect as a
                // vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale applies after the rotation already set, so the order matters: rotate
                // first, then mirror horizontally.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // With a matrix, createBitmap makes a bitmap sized to the transformed bounds, so a 90 or
        // 270 turn swaps the sides: 4000x3000 becomes 3000x4000. Filtering smooths the resampling.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when a different bitmap came back, so a caller must use the
        // returned bitmap, not the one it passed in.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

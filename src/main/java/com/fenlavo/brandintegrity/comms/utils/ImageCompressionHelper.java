/*
 * Holds limits for image compression: a maximum image size of twice the screen in each dimension,
 * two quality levels and a file-size limit.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.content.Context;

import com.fenlavo.brandintegrity.models.ImageDetails;
import com.fenlavo.emoba.models.EMSize;
import com.fenlavo.emoba.utils.EMDrawingUtils;

import java.io.File;

public class ImageCompressionHelper {
    private final Context context;
    private final EMSize maxImageSize;
    public static final int FIRST_STAGE_COMPRESSION_QUALITY_LVL = 80;
    public static final int SECOND_STAGE_COMPRESSION_QUALITY_LVL = 50;


    public static final long MAX_FILE_SIZE = 8 * 1024;

    public ImageCompressionHelper(Context context) {
        this.context = context;

        EMSize displayMetrics = EMDrawingUtils.getDisplayMetrics(context);
        // For example, a 1080x1920 display gives a maximum of 2160x3840.
        maxImageSize = new EMSize(displayMetrics.getWidth() * 2, displayMetrics.getHeight() * 2);
    }

    public EMSize getMaxImageSize() {
        return maxImageSize;
    }

    private long getImagesTotalFilesize(ImageDetails imageDetails) {
        File file = new File(imageDetails.getPath());
        // Integer division truncates to whole kilobytes, so 1500 bytes gives 1 and a file that
        // does not exist gives 0.
        return file.length() / 1024;
    }
}

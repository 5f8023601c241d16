package com.fenlavo.brandintegrity.comms.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a background thread, decodes it to a Bitmap and reports to its listener
 * on the main thread; writeToDisk saves a Bitmap the same way. Used by ImageCacheService.
 */
public class BasicImageDownloader {

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved();

        void onBitmapSaveError(ImageError error);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final OnImageLoaderListener listener;

    public BasicImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * With displayProgress the listener hears the percentage read whenever the server sends the
     * length.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        post(new ImageError("HTTP " + code + " for " + imageUrl, ImageError.ERROR_GENERAL_EXCEPTION));
                        return;
                    }
                    int length = connection.getContentLength();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        int total = 0;
                        int lastPercent = -1;
                        while ((read = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                            total += read;
                            if (displayProgress && length > 0) {
                                final int percent = (int) (total * 100L / length);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProgressChange(percent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    byte[] data = bytes.toByteArray();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        post(new ImageError("Could not decode the image at " + imageUrl, ImageError.ERROR_DECODE_FAILED));
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (IOException e) {
                    post(new ImageError(e.getMessage(), ImageError.ERROR_GENERAL_EXCEPTION));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }

            private void post(final ImageError error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the image in the given format on a background thread, creating its folder. An
     * existing file is kept (and reported as an error) unless shouldOverwrite is set.
     */
    public static void writeToDisk(final File imageFile, final Bitmap image, final OnBitmapSaveListener listener,
                                   final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
        if (imageFile.exists() && !shouldOverwrite) {
            listener.onBitmapSaveError(new ImageError("file already exists, write operation cancelled", ImageError.ERROR_FILE_EXISTS));
            return;
        }
        if (imageFile.getParentFile() != null) imageFile.getParentFile().mkdirs();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageError error = null;
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    if (!image.compress(format, 100, out)) {
                        error = new ImageError("could not compress the image", ImageError.ERROR_GENERAL_EXCEPTION);
                    }
                } catch (IOException e) {
                    error = new ImageError(e.getMessage(), ImageError.ERROR_GENERAL_EXCEPTION);
                }
                final ImageError result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onBitmapSaved();
                        } else {
                            listener.onBitmapSaveError(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static final class ImageError extends Throwable {

        private static final int ERROR_GENERAL_EXCEPTION = -1;
        private static final int ERROR_DECODE_FAILED = 2;
        private static final int ERROR_FILE_EXISTS = 3;

        private final int errorCode;

        private ImageError(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}

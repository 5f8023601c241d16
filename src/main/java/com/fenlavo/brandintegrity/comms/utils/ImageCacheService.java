/*
 * Keeps a local copy of remote images under the app's external data directory, one PNG file per
 * image URL. Callers get the shared instance through get, which also resets the static base
 * directory and the context that every later call uses. saveActivityImages walks each feed item
 * and its users, comments and likes, and passes every URL to checkExists. A URL with no file on
 * disk goes to saveImage, which on API 23 and above first asks Dexter for WRITE_EXTERNAL_STORAGE.
 * handleSaveImage then downloads the bitmap and writes it to the path built from
 * getFilenameFromUrl.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fenlavo.brandintegrity.models.ActivityCommentModel;
import com.fenlavo.brandintegrity.models.ActivityFeedItem;
import com.fenlavo.brandintegrity.models.ActivityLikeModel;
import com.fenlavo.brandintegrity.models.ActivityUserModel;
import com.fenlavo.emoba.delegates.Callback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ImageCacheService {

    private static final String TAG = "ImageCacheService";
    private Context context;
    private static ImageCacheService instance;
    /**
     * This field is static and rebuilt on every get call, so all later paths use the latest
     * context's package name. It ends with a separator, so a file name is appended to it directly.
     */
    private static String baseImageDirectory;

    private ImageCacheService(Context context) {
        this.context = context;
    }

    /**
     * The instance is created once, but its context is replaced on every call. Passing an Activity
     * here is what lets saveImage request the storage permission on newer platforms.
     */
    public static ImageCacheService get(Context context) {
        if (instance == null) {
            instance = new ImageCacheService(context);
        }

        // The result is the external storage root followed by Android/data/<package name>/.
        baseImageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
        instance.context = context;
        return instance;
    }

    public void saveActivityImages(List<ActivityFeedItem> feedItems) {
        if (feedItems != null) {
            for (ActivityFeedItem feedItem : feedItems) {
                // The nested lists are iterated without null checks, so every feed item must
                // supply non-null user, comment and like lists, and each entry must have a user.
                checkExists(feedItem.getImageUrl());

                for (ActivityUserModel activityUserModel : feedItem.getActivityUsers()) {
                    checkExists(activityUserModel.getUser().getProfilePictureUrl());
                }

                for (ActivityCommentModel commentModel : feedItem.getComments()) {
                    checkExists(commentModel.getUser().getProfilePictureUrl());
                }

                for (ActivityLikeModel likeModel : feedItem.getLikes()) {
                    checkExists(likeModel.getUser().getProfilePictureUrl());
                }
            }
        }
    }

    /**
     * Builds the same path as handleSaveImage. When no file is there, it starts a save whose
     * callback ignores the result, so nothing waits for the download. A null URL is only logged.
     */
    public void checkExists(String imageUrl) {
        if (imageUrl != null) {
            String filename = getFilenameFromUrl(imageUrl);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            String folder = baseImageDirectory + filename + "." + format.name().toLowerCase();
            File image = new File(folder);
            if (!image.exists()) {
                Timber.d("saveCategoryImages: " + "DNE");
                saveImage(imageUrl, new Callback() {
                    @Override
                    public void callback(Object obj) {
                    }
                });
            }
        } else {
            Timber.d("checkExists: " + "imageUrl IS NULL");
        }
    }

    public void saveImage(String url, final Callback callback) {
        // On API 22 and below, storage permission is granted at install time, so the save runs
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // With a non-Activity context on newer platforms, the request is only logged and the
            // callback is never invoked.
            if (context != null && context instanceof Activity) {
                Timber.d("handlePermissions: ");
                Dexter.withActivity((Activity) context)
                        .withPermissions(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        List<PermissionGrantedResponse> responses = report.getGrantedPermissionResponses();

                        // Only WRITE_EXTERNAL_STORAGE is requested, so handleSaveImage runs at
                        // most once per check and not at all when that permission is denied.
                        for (PermissionGrantedResponse response : responses) {
                            if (response.getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                handleSaveImage(url, callback);
                            }
                        }
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the token lets the system permission dialog appear instead of
                        // stopping at the rationale step.
                        token.continuePermissionRequest();
                    }
                }).check();
            } else {
                Timber.d("saveImage: " + "ERROR");
            }
        } else {
            handleSaveImage(url, callback);
        }
    }

    /**
     * The callback gets the absolute file path on success or when the file already exists. It gets
     * null when the download or the disk write fails.
     */
    public void handleSaveImage(String url, final Callback callback) {

        String filename = getFilenameFromUrl(url);
        Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.PNG;
        String folder = baseImageDirectory + filename + "." + mFormat.name().toLowerCase();
        final File myImageFile = new File(folder);

        BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override public void onError(BasicImageDownloader.ImageError error) {
                Log.d("Image save error", "Error code " + error.getErrorCode() + ": " + error.getMessage());
                error.printStackTrace();
                Timber.d("onError: " + "image:" + myImageFile);

                callback.callback(null);
            }

            @Override public void onProgressChange(int percent) {
            }

            @Override public void onComplete(Bitmap result) {
                // The bitmap is encoded as PNG, which matches the .png extension in the path, so
                // checkExists finds the file next time.
                BasicImageDownloader.writeToDisk(myImageFile, result, new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override public void onBitmapSaved() {
                        Log.d("Saved", "Image saved as: " + myImageFile.getAbsolutePath());
                        callback.callback(myImageFile.getAbsolutePath());
                    }

                    @Override public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        Log.d("Error", "Error code " + error.getErrorCode() + ": " + error.getMessage());
                        error.printStackTrace();
                        callback.callback(null);
                    }
                }, mFormat, false);
            }
        });

        // The file is checked again because saveImage can be called directly, not only through
        // checkExists. An existing file is reported at once, without a download.
        if (!myImageFile.exists()) {
            downloader.download(url, true);
        } else {
            callback.callback(myImageFile.getAbsolutePath());
        }
    }

    /**
     * Drops the scheme and the host segment, then joins the remaining path segments with
     * underscores. For host/img/p.png the split gives host, img and p.png, so the result is
     * img_p.png. Any query text stays in the name, and a URL with no path gives an empty name.
     */
    public String getFilenameFromUrl(String url) {
        String cleaned = url.replace("http://", "").replace("https://", "");
        String[] split = cleaned.split("/");
        List<String> parts = new ArrayList<>();

        // Index 0 holds the host once the scheme is removed, so it is skipped.
        for (int i = 0, size = split.length; i < size; i++) {
            if (i > 0) {
                parts.add(split[i]);
            }
        }

        return TextUtils.join("_", parts);
    }

    public void getCachedImage(String url) {

    }
}

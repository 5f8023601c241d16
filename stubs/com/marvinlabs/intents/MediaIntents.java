// Stand-in for MarvinLabs' android-intents (com.marvinlabs.intents), which the Maven registry
// doesn't serve: builders of the media intents the app offers for a photo.
package com.marvinlabs.intents;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaIntents {
    private MediaIntents() {
    }

    /** Picks an image from the device's albums. */
    public static Intent newSelectPictureIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /** Takes a photo with the camera, written to the file at filePath. */
    public static Intent newTakePictureIntent(String filePath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        return intent;
    }
}

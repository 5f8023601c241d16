package com.fenlavo.brandintegrity.comms.gallerymanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import timber.log.Timber;

/**
 * Reads the device's images from MediaStore and groups them into albums by bucket. The caller
 * must hold READ_EXTERNAL_STORAGE. The listener is called on the calling thread.
 */
public class DeviceImageManager {

    public static void getPhoneAlbums(Context context, OnPhoneImagesObtained listener) {
        if (context == null) {
            listener.onError();
            return;
        }

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };

        Cursor cursor;
        try {
            // Oldest first: the picker lists an album's photos from the last one back.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " ASC");
        } catch (RuntimeException e) {
            Timber.e(e, "getPhoneAlbums: query failed");
            listener.onError();
            return;
        }

        if (cursor == null) {
            listener.onError();
            return;
        }

        Map<String, PhoneAlbum> albumsByBucket = new LinkedHashMap<>();
        try {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(bucketIdColumn);
                String bucketName = cursor.getString(bucketNameColumn);
                if (bucketName == null) bucketName = "";

                PhonePhoto photo = new PhonePhoto();
                photo.setId(cursor.getInt(idColumn));
                photo.setAlbumName(bucketName);
                photo.setPhotoUri(cursor.getString(dataColumn));

                PhoneAlbum album = albumsByBucket.get(bucketId);
                if (album == null) {
                    album = new PhoneAlbum();
                    album.setId(albumsByBucket.size());
                    album.setName(bucketName);
                    albumsByBucket.put(bucketId, album);
                }
                album.getAlbumPhotos().add(photo);
                // The newest photo is the album's cover.
                album.setCoverUri(photo.getPhotoUri());
            }
        } catch (RuntimeException e) {
            Timber.e(e, "getPhoneAlbums: reading failed");
            listener.onError();
            return;
        } finally {
            cursor.close();
        }

        listener.onComplete(new Vector<>(albumsByBucket.values()));
    }
}

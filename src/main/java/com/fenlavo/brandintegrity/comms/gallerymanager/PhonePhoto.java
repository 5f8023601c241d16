package com.fenlavo.brandintegrity.comms.gallerymanager;

/**
 * One image on the device: its MediaStore id, the album (bucket) it lies in and the path Glide
 * loads and the upload reads.
 */
public class PhonePhoto {
    private int id;
    private String albumName;
    private String photoUri;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}

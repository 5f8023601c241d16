package com.fenlavo.brandintegrity.comms.gallerymanager;

import java.util.Vector;

/**
 * A device image album (a MediaStore bucket): its name, the image shown as its cover and its
 * photos, oldest first.
 */
public class PhoneAlbum {
    private int id;
    private String name;
    private String coverUri;
    private Vector<PhonePhoto> albumPhotos = new Vector<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    public Vector<PhonePhoto> getAlbumPhotos() {
        return albumPhotos;
    }

    public void setAlbumPhotos(Vector<PhonePhoto> albumPhotos) {
        this.albumPhotos = albumPhotos;
    }
}

package com.fenlavo.emoba.models;

/**
 * Kinds of files the app stores; each picks a subfolder of the app's external storage folder
 * (EMAppDetailUtils.getBaseFileDirectory). File has no folder of its own.
 */
public enum FileType {
    Log,
    Session,
    Image,
    Database,
    File
}

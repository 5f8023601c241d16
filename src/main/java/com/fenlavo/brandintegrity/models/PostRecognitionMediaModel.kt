/*
 * Holds a thumbnail image URL and a full-size image URL.
 */
package com.fenlavo.brandintegrity.models

class PostRecognitionMediaModel (var ImageUrlThumbnail: String, var ImageUrlFullSize: String) {
}

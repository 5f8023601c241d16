/*
 * Holds thumbnail and full-size image URLs and copies both, in order, into a new
 * PostRecognitionMediaModel.
 */
package com.fenlavo.brandintegrity.models

class RecognitionMediaModel(
    var imageUrlThumbnail: String,
    var imageUrlFullSize: String
) {
    fun ToPostRecognitionMediaModel(): PostRecognitionMediaModel {
        return PostRecognitionMediaModel(
            imageUrlThumbnail,
            imageUrlFullSize
        )
    }
}

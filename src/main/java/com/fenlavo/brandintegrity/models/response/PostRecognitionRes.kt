/*
 * Wraps a single PeerRecognitionPost as the post property of a response.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.PeerRecognitionPost

class PostRecognitionRes(
    var post: PeerRecognitionPost
)

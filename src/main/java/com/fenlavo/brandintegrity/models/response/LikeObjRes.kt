/*
 * Response body that wraps a single LikeRes under the like property.
 */
package com.fenlavo.brandintegrity.models.response

class LikeObjRes(
    var like: LikeRes
)

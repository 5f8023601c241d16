package com.fenlavo.brandintegrity.models

/**
 * A category tagged on a post, as the server sends it inside a post or feed item.
 */
class Category(
    var id: String,
    var name: String
) {
}

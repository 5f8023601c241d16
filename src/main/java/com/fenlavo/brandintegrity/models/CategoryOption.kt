package com.fenlavo.brandintegrity.models

/**
 * Unlike CategoryItem, description here is non-null.
 */
class CategoryOption (
    var id: String,
    var name: String,
    var description: String
) {
}

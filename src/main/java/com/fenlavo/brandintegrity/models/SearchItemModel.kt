package com.fenlavo.brandintegrity.models

// Represents an item in a search list
class SearchItemModel(
    var idx: Int,
    var searchTerm: String
) {}

/*
 * List row for a category, either a header or a cell, optionally tied to its group.
 */
package com.fenlavo.brandintegrity.models

class CategoryItem @JvmOverloads constructor(var name: String, var description: String?, var cellType: CellType = CellType.Cell, var group: CategoryGroup? = null, var id:String? = null, var selected: Boolean = false) {
    var failedValidation: Boolean = false

    enum class CellType {
        Header,
        Cell
    }
}

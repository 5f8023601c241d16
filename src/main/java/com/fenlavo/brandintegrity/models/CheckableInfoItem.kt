/*
 * Checkable header or cell row that copies its group's id, required flag and selection limit
 * beside its own state.
 */
package com.fenlavo.brandintegrity.models

class CheckableInfoItem (
    var cellType: CellType,
    var name: String,
    var description: String,
    var id: String,
    var groupId: Int,
    var selected: Boolean,
    var showInfo: Boolean,
    var groupRequired : Boolean,
    var groupMaxSelectable : Int
) {
    enum class CellType {
        Header,
        Cell
    }
}

/*
 * A named group of category options with a selection limit, an optional required flag, a hover
 * flag and an integer shownOn value.
 */
package com.fenlavo.brandintegrity.models

class CategoryGroup (
    var categoryGroupName: String,
    var categoryOptions: List<CategoryOption>,
    var shownOn: Int,
    var maxSelectableCategories: Int,
    var showOnHover: Boolean = false,
    var required : Boolean = false
) {
    enum class CategoryGroupType(var rawValue: Int) {
        Submission(0),
        Reviewal(1);

        companion object {
            /**
             * Maps a raw integer to its type: 0 gives Submission, 1 gives Reviewal, and any other
             * value gives null.
             */
            operator fun get(value: Int) : CategoryGroupType?{
                return when (value) {
                    0 -> Submission
                    1 -> Reviewal
                    else -> null
                }
            }
        }
    }

}

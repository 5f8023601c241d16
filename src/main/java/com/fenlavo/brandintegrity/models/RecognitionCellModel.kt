/*
 * Wraps an untyped payload with a cell type. The as-getters check only the runtime type of data,
 * not cellType, and return null when it doesn't match.
 */
package com.fenlavo.brandintegrity.models

class RecognitionCellModel (var cellType: CellType, var data: Any){
    enum class CellType {
        Post,
        ReviewerAction
    }

    val asReviewerActionModel: ReviewerActionModel? get() {
        return data as? ReviewerActionModel
    }

    val asPeerRecognitionPost: PeerRecognitionPost? get() {
        return data as? PeerRecognitionPost
    }

}

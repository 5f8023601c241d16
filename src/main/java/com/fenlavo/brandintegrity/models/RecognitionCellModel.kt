package com.fenlavo.brandintegrity.models

class RecognitionCellModel (var cellType: CellType, var data: Any){
    enum class CellType {
        Post,
        ReviewerAction
    }

    /**
     * These safe casts return null when data holds the other type instead of throwing.
     */
    fun getAsReviewerActionModel(): ReviewerActionModel? {
        return data as? ReviewerActionModel
    }

    fun getAsPeerRecognitionPost(): PeerRecognitionPost? {
        return data as? PeerRecognitionPost
    }

}

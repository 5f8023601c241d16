/*
 * Mutable response model grouping selectable title images with upload and default icon settings.
 */
package com.fenlavo.brandintegrity.models.response

class TitleImages(
		var allowUserUpload: Boolean,
		var groupIconDefault: String,
		var selectableImages: List<TitleImage>,
		var nonGroupIconImages: String
) {

	class TitleImage(var id: String,
		 var url: String,
		 var name: String,
		 var programId: String,
		 var clientId: String)
}

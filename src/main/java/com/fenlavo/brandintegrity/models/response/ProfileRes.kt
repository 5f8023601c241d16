/*
 * Holds a user's profile summary. Every field is typed as String, including IsOwnProfile and the
 * point and post counts, so callers must parse them before using them as a flag or as numbers.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileRes(
        var UserId: String,
        var DisplayName: String,
        var SubtitleAttribute: String,
        var ProfileImageUrl: String,
        var AboutMe: String,
        var IsOwnProfile: String,
        var LifetimePoints: String,
        var RedeemablePoints: String,
        var PostsReceived: String,
        var PostsWritten: String,
        var CommentsWritten: String,
        var PostsLiked: String,
        var PostsShared: String
) : BaseRes() {
}

package tv.vhx.controllers

import io.reactivex.Completable
import io.reactivex.Single
import java.io.Serializable
import tv.vhx.api.client.ApiHttp
import tv.vhx.api.models.Pagination

/** A comment on a video; [wasDeleted] ones keep their place with no text. */
data class Comment(
    val id: Long = 0,
    val videoId: Long = 0,
    val userId: Long = 0,
    val userName: String? = null,
    val text: String? = null,
    /** ISO-8601 time it was posted. */
    val createdAt: String? = null,
    val wasDeleted: Boolean = false,
) : Serializable

class CommentsPage(val items: List<Comment> = emptyList(), val pagination: Pagination = Pagination.empty)

/** Reads and acts on the comments of one video; acting needs a signed-in user. */
class CommentsController(val videoId: Long) {

    /** One page, newest first, without the comments of users the user blocked. */
    fun page(page: Int, perPage: Int? = null): Single<CommentsPage> =
        ApiHttp.single("videos/$videoId/comments", mapOf("page" to page, "per_page" to perPage))

    fun post(text: String): Single<Comment> =
        ApiHttp.single("videos/$videoId/comments", method = "POST", body = mapOf("text" to text))

    /** Deletes one of the user's own comments. */
    fun delete(comment: Comment): Completable = ApiHttp.completable("DELETE", "comments/${comment.id}")

    fun report(comment: Comment): Completable = ApiHttp.completable("POST", "comments/${comment.id}/report")

    /** Hides the author's comments from the user from now on. */
    fun blockUser(comment: Comment): Completable = ApiHttp.completable("PUT", "me/blocked_users/${comment.userId}")

    fun blockedUserIds(): Single<List<Long>> = ApiHttp.single("me/blocked_users")
}

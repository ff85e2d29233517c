/*
 * Gives a screen a ready-made listener for comment options. The picked option maps to exactly one
 * CommentsController call, the result is observed on the main thread, and errors become a toast
 * with the message or an empty text. On completion a block reloads the blocked users, while a
 * report or a delete reloads the comments.
 */
package tv.vhx.comment

import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.controllers.CommentsController

/**
 * Carries out an option picked in [CommentOptionsBottomSheetDialog] (report, block the author,
 * delete) through [commentsController], then refreshes what it changed.
 */
interface CommentOptionsListener {
    val fragment: Fragment
    val commentsController: CommentsController

    fun updateBlockedUsers()
    fun refreshComments()

    /**
     * A getter, so each read builds a new lambda; the subscription it starts is not kept by this
     * interface.
     */
    val optionsListener: (CommentOptionsBottomSheetDialog.Selection) -> Unit
        get() = { selection ->
            val comment = selection.comment
            when (selection.option) {
                // Each branch returns the stream that the shared observeOn and subscribeBy chain
                // below then handles.
                CommentOptionsBottomSheetDialog.Option.REPORT -> commentsController.report(comment)
                CommentOptionsBottomSheetDialog.Option.BLOCK_USER -> commentsController.blockUser(comment)
                CommentOptionsBottomSheetDialog.Option.DELETE -> commentsController.delete(comment)
            }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { VHXApplication.showToast(it.message ?: "") },
                            onComplete = {
                                // Ignored when the screen is gone by then.
                                if (!fragment.isAdded) return@subscribeBy
                                if (selection.option == CommentOptionsBottomSheetDialog.Option.BLOCK_USER) updateBlockedUsers() else refreshComments()
                            }
                    )
        }
}

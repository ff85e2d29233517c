/*
 * Forwards every comments paging adapter action, unchanged, to the owning fragment's
 * onAdapterAction handler.
 */
package tv.vhx.video

import tv.vhx.comment.CommentsPagingAdapter

internal class AdapterActionHandler(private val fragment: VideoDetailsFragment) :
    (CommentsPagingAdapter.Action) -> Unit {

    override fun invoke(action: CommentsPagingAdapter.Action) {
        fragment.onAdapterAction(action)
    }
}

package tv.vhx.video

import tv.vhx.comment.CommentsPagingAdapter

internal class AdapterActionHandler(private val receiver: VideoDetailsFragment) :
    (CommentsPagingAdapter.Action) -> Unit {

    override fun invoke(action: CommentsPagingAdapter.Action) {
        // Every comments adapter action is forwarded to onAdapterAction without filtering.
        receiver.onAdapterAction(action)
    }
}

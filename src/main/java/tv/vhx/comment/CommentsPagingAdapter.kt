/*
 * Shows a video's paged comments in rows built in code, each a vertical layout with an author and
 * a text view. Taps and long presses go to onAction. RetryFooterAdapter shows load progress or a
 * retry button below the list. bindComment is shared with CommentDetailFragment, so a comment is
 * drawn the same way in both places.
 */
package tv.vhx.comment

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.controllers.Comment

/** The paged comments of a video; a tap or a long press on one is reported as an [Action]. */
class CommentsPagingAdapter(
        private val onAction: (Action) -> Unit
) : PagingDataAdapter<Comment, CommentsPagingAdapter.CommentHolder>(DIFF) {

    sealed class Action {
        data class LongPressedComment(val comment: Comment) : Action()
        data class SelectedComment(val comment: Comment) : Action()
        /** A page failed to load and the user asked again. */
        object Retry : Action()
    }

    /**
     * The two TextViews are added at construction in this order, so the author sits above the
     * text.
     */
    class CommentHolder(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val author = TextView(view.context).also { view.addView(it) }
        val text = TextView(view.context).also { view.addView(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CommentHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 16)
        // Explicit RecyclerView layout params make each row span the list's width and wrap its
        // height, because a layout created in code has none.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: CommentHolder, position: Int) {
        // A null item is a placeholder for an unloaded comment; the row is left as it was.
        val comment = getItem(position) ?: return
        bindComment(holder.author, holder.text, comment)
        holder.itemView.setOnClickListener { onAction(Action.SelectedComment(comment)) }
        holder.itemView.setOnLongClickListener {
            onAction(Action.LongPressedComment(comment))
            // Returning true consumes the long press, so the same touch does not also fire the
            // click listener.
            true
        }
    }

    /** A spinner while the next page loads, a retry button when it failed. */
    class RetryFooterAdapter(private val onRetry: () -> Unit) : LoadStateAdapter<RecyclerView.ViewHolder>() {
        /**
         * Both views sit centered in one frame, and onBindViewHolder shows at most one of them by
         * child index: 0 is the progress bar and 1 is the button.
         */
        override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) = object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
            addView(ProgressBar(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(Button(context).apply { setText(R.string.comment_retry_button) },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, loadState: LoadState) {
            val frame = holder.itemView as FrameLayout
            // When loading has finished without an error (NotLoading), both children are hidden
            // and the footer shows nothing.
            frame.getChildAt(0).visibility = if (loadState is LoadState.Loading) android.view.View.VISIBLE else android.view.View.GONE
            frame.getChildAt(1).visibility = if (loadState is LoadState.Error) android.view.View.VISIBLE else android.view.View.GONE
            // The button only forwards to onRetry; the listener is set on every bind.
            frame.getChildAt(1).setOnClickListener { onRetry() }
        }
    }

    internal companion object {
        val DIFF = object : DiffUtil.ItemCallback<Comment>() {
            // Rows are matched by comment id, so a comment that changes, for example one that gets
            // deleted, is rebound in place; contents are compared with Comment's equals.
            override fun areItemsTheSame(a: Comment, b: Comment) = a.id == b.id
            override fun areContentsTheSame(a: Comment, b: Comment) = a == b
        }

        /** Shows the comment's author and text; a deleted comment shows a notice instead. */
        fun bindComment(author: TextView, text: TextView, comment: Comment) {
            author.text = comment.userName
            // The author is still shown for a deleted comment; only the text is replaced by a
            // fixed string resource.
            if (comment.wasDeleted) text.setText(R.string.comment_deleted_text) else text.text = comment.text
        }
    }
}

/*
 * Turns the list of VideoDetailTab pages into pager views. The details tab becomes an
 * ItemContentView, and the comments tab a vertical layout, built in code, that puts the comment
 * list above an input row. Every comments page shows the one commentsPagingAdapter, which the
 * caller fills with paged data. Binding wires the post button to the tab state's onPost callback
 * and adapts the input row to the posting permission.
 */
package tv.vhx.video

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.comment.CommentsPagingAdapter

/**
 * The pages of the video details pager ([VideoDetailTab]): the video's content, and its comments
 * (listed by [commentsPagingAdapter], whose presses go to [onCommentsAction]).
 */
class VideoPagerAdapter(
        private val onCommentsAction: (CommentsPagingAdapter.Action) -> Unit
) : ListAdapter<VideoDetailTab, VideoPagerAdapter.PageHolder>(DIFF) {

    /**
     * One instance for the adapter's life, so every comments page it creates shows the same paged
     * list.
     */
    val commentsPagingAdapter = CommentsPagingAdapter(onCommentsAction)

    class PageHolder(view: android.view.View) : RecyclerView.ViewHolder(view)

    /**
     * The view type follows the tab class, so each holder's view matches the cast made in
     * onBindViewHolder.
     */
    override fun getItemViewType(position: Int) = if (getItem(position) is VideoDetailTab.CommentsTab) COMMENTS else DETAILS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val context = parent.context
        val page = if (viewType == DETAILS) ItemContentView(context) else LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The list gets all spare height (height 0, weight 1) above the input row.
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                // A footer shows the load state, and its retry press reaches the caller as
                // Action.Retry.
                adapter = commentsPagingAdapter.withLoadStateFooter(CommentsPagingAdapter.RetryFooterAdapter { onCommentsAction(CommentsPagingAdapter.Action.Retry) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                addView(EditText(context).apply { id = R.id.comment_input; setHint(R.string.comment_input_hint) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Button(context).apply { id = R.id.comment_post_button })
            })
        }
        // ViewPager2 pages must fill the pager.
        page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return PageHolder(page)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        when (val tab = getItem(position)) {
            is VideoDetailTab.PlaybackSettingsTab -> (holder.itemView as ItemContentView).setState(tab.state.itemContentViewState)
            is VideoDetailTab.CommentsTab -> {
                val input = holder.itemView.findViewById<EditText>(R.id.comment_input)
                val post = holder.itemView.findViewById<Button>(R.id.comment_post_button)
                // Without permission the input is hidden and the button reads as sign in. Pressing
                // it still calls onPost, which then asks for sign in.
                input.visibility = if (tab.state.canPost) android.view.View.VISIBLE else android.view.View.GONE
                post.setText(if (tab.state.canPost) R.string.comment_post_button else R.string.comment_sign_in_button)
                // Rebinding replaces the listener, so the latest state's onPost is used. The input
                // is cleared after every press, whether or not the comment was posted.
                post.setOnClickListener {
                    tab.state.onPost(input.text.toString())
                    input.text = null
                }
            }
        }
    }

    private companion object {
        const val DETAILS = 0
        const val COMMENTS = 1
        val DIFF = object : DiffUtil.ItemCallback<VideoDetailTab>() {
            // One page per tab class, so a new state of the same tab counts as a content change,
            // not a new item.
            override fun areItemsTheSame(a: VideoDetailTab, b: VideoDetailTab) = a::class == b::class
            override fun areContentsTheSame(a: VideoDetailTab, b: VideoDetailTab) = a == b
        }
    }
}

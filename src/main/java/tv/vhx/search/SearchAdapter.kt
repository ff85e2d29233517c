package tv.vhx.search

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext

/**
 * One page of search results: the found items, or a single row saying there are none
 * ([emptyTextRes]) or that the search failed (its retry button calls [onNetworkErrorHandler]).
 */
class SearchAdapter(
        @StringRes private val emptyTextRes: Int,
        private val onItemAction: (VHXListItemHolder.ListItemAction) -> Unit,
        private val onNetworkErrorHandler: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ItemContext<Item>> = emptyList()
    private var searched = false
    private var networkError = false

    /** Shows the results of a search (none: the empty message). */
    fun submitItems(results: List<Item>) {
        items = results.map { ItemContext(it) }
        searched = true
        networkError = false
        notifyDataSetChanged()
    }

    fun showNetworkError() {
        networkError = true
        notifyDataSetChanged()
    }

    /** Back to no search at all: nothing shown. */
    fun clear() {
        items = emptyList()
        searched = false
        networkError = false
        notifyDataSetChanged()
    }

    private val showsMessage get() = networkError || (searched && items.isEmpty())

    override fun getItemCount() = if (showsMessage) 1 else items.size

    override fun getItemViewType(position: Int) = if (showsMessage) MESSAGE else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == ITEM) VHXListItemHolder(parent, onItemAction) else object : RecyclerView.ViewHolder(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(48, 96, 48, 48)
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                addView(TextView(context))
                addView(Button(context).apply { setText(R.string.comment_retry_button) })
            }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VHXListItemHolder) return holder.bind(items[position])
        val layout = holder.itemView as LinearLayout
        (layout.getChildAt(0) as TextView).setText(if (networkError) R.string.general_content_load_title_error else emptyTextRes)
        layout.getChildAt(1).visibility = if (networkError) android.view.View.VISIBLE else android.view.View.GONE
        layout.getChildAt(1).setOnClickListener { onNetworkErrorHandler() }
    }

    private companion object {
        const val ITEM = 0
        const val MESSAGE = 1
    }
}

package tv.vhx.search

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.connectivity.NetworkErrorView

/**
 * One page of search results: the found items, or a single row saying there are none
 * ([emptyTextRes]) or, when the search failed, a [NetworkErrorView] whose retry calls [onNetworkErrorHandler].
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

    override fun getItemViewType(position: Int) = when {
        networkError -> NETWORK_ERROR
        showsMessage -> EMPTY
        else -> ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        ITEM -> VHXListItemHolder(parent, onItemAction)
        // Retry shows the spinner and searches again; a new failure re-binds and stops the spinner.
        NETWORK_ERROR -> object : RecyclerView.ViewHolder(NetworkErrorView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            onRetryButtonListener = { startLoading(); onNetworkErrorHandler() }
        }) {}
        else -> object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val view = holder.itemView) {
            is NetworkErrorView -> view.stopLoading()
            is TextView -> view.setText(emptyTextRes)
            else -> (holder as VHXListItemHolder).bind(items[position])
        }
    }

    private companion object {
        const val ITEM = 0
        const val EMPTY = 1
        const val NETWORK_ERROR = 2
    }
}

package tv.vhx.video.metadata

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext

/**
 * The videos found by a metadata search, with an optional loading row at the end while more load.
 */
class MetadataSearchAdapter(
        private val onAction: (VHXListItemHolder.ListItemAction) -> Unit
) : ListAdapter<ItemContext<Item>, RecyclerView.ViewHolder>(DIFF) {

    private var showsLoadingItem = false

    fun showLoadingItem() {
        if (showsLoadingItem) return
        showsLoadingItem = true
        notifyItemInserted(currentList.size)
    }

    fun hideLoadingItem() {
        if (!showsLoadingItem) return
        showsLoadingItem = false
        notifyItemRemoved(currentList.size)
    }

    override fun getItemCount() = currentList.size + if (showsLoadingItem) 1 else 0

    override fun getItemViewType(position: Int) = if (position < currentList.size) ITEM else LOADING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == ITEM) VHXListItemHolder(parent, onAction) else object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                addView(ProgressBar(context))
            }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? VHXListItemHolder)?.bind(getItem(position))
    }

    private companion object {
        const val ITEM = 0
        const val LOADING = 1
        val DIFF = object : DiffUtil.ItemCallback<ItemContext<Item>>() {
            override fun areItemsTheSame(a: ItemContext<Item>, b: ItemContext<Item>) = a.item == b.item
            override fun areContentsTheSame(a: ItemContext<Item>, b: ItemContext<Item>) = a == b
        }
    }
}

/*
 * Inflates one list row from a layout resource, item_list_row unless another is passed, and finds
 * its three views once when the holder is built. Each bind fills the title and thumbnail from an
 * item context and sets both click listeners again. A recycled row therefore always reports the
 * item it currently shows.
 */
package tv.vhx.collection.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.ImageHelper

/**
 * One item of a list: thumbnail, title and an options button. A tap reports [ListItemAction.Selected],
 * the options button [ListItemAction.OptionsSelected].
 */
class VHXListItemHolder(
        parent: ViewGroup,
        private val onAction: (ListItemAction) -> Unit,
        @LayoutRes layoutRes: Int = R.layout.item_list_row,
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    /**
     * Both actions carry the whole item context, that is the item and its parent context, so the
     * receiver needs nothing else from the row.
     */
    sealed class ListItemAction {
        abstract val itemContext: ItemContext<Item>

        data class Selected(override val itemContext: ItemContext<Item>) : ListItemAction()
        data class OptionsSelected(override val itemContext: ItemContext<Item>) : ListItemAction()
    }

    /**
     * Any layout passed as layoutRes must contain these three ids; otherwise findViewById returns
     * null and the non-null property throws when the holder is built.
     */
    private val thumbnail: ImageView = itemView.findViewById(R.id.list_item_thumbnail)
    private val title: TextView = itemView.findViewById(R.id.list_item_title)
    private val options: View = itemView.findViewById(R.id.list_item_options)

    fun bind(itemContext: ItemContext<Item>) {
        title.text = itemContext.item.title
        ImageHelper.load(thumbnail, imageUrlString = getListThumbnailOrBlank(itemContext.item))
        // The listeners capture this bind's itemContext, which is why they are replaced on every
        // bind rather than set once.
        itemView.setOnClickListener { onAction(ListItemAction.Selected(itemContext)) }
        options.setOnClickListener { onAction(ListItemAction.OptionsSelected(itemContext)) }
    }
}

package tv.vhx.ui.item.listing

import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

/** What the user did on an items list: pressed its [header], or acted on one of its items. */
sealed class ItemsListAction {
    data class HeaderAction(val header: ItemsListHeader) : ItemsListAction()
    data class ListItemAction(val listItemAction: VHXListItemHolder.ListItemAction) : ItemsListAction()
}

package tv.vhx.ui.item.listing.header

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/**
 * The header above an items list. Kept open (not sealed): screens react only to the headers that
 * carry an action.
 */
abstract class ItemsListHeader {

    /** The selected entry of the parent (a series' season); pressing it offers the others. */
    data class SelectionListHeader(val itemContext: ItemContext<Item>, val hasMoreThanOneItem: Boolean) : ItemsListHeader()

    /** The items of [item], with a sort button. */
    data class SortListHeader(val item: Item) : ItemsListHeader()

    /** The items of [item], no action. */
    data class SimpleListHeader(val item: Item) : ItemsListHeader()
}

/*
 * Makes a header state with only the item's title, empty when null, and the callback. Every other
 * field keeps its default.
 */
package tv.vhx.ui.item.header

import tv.vhx.ui.item.ItemContext

/** Builds an [ItemHeaderView.State] for an item. */
object ItemHeaderViewStateFactory {

    fun from(itemContext: ItemContext<*>, action: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State =
            ItemHeaderView.State(title = itemContext.item.title.orEmpty(), action = action)
}

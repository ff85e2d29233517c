/*
 * Returns a state transform, not yet applied, that sets the list header without touching the
 * header visibility flag.
 */
package tv.vhx.collection

import tv.vhx.ui.item.listing.header.ItemsListHeader

internal fun ItemDetailsViewModel.itemsListHeaderUpdate(itemsListHeader: ItemsListHeader) =
    { state: ItemDetailsViewModel.State ->
        state.copy(
            itemContentState = state.itemContentState.copy(itemsListHeader = itemsListHeader)
        )
    }

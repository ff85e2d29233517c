package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.header.ItemsListHeader
import androidx.paging.PagingData

/**
 * Create an update function to be used by the caller of the [loadItem] function.
 */
internal fun loadItemStateUpdate(
    item: Item,
    itemDetailsViewState: ItemDetailsView.State?,
    model: ItemDetailsViewModel
) = { state: ItemDetailsViewModel.State ->
    state.copy(
        itemContext = ItemContext(item),
        itemContentState = state.itemContentState.copy(
            itemDetailsViewState = itemDetailsViewState,
            itemListViewType = when {
                // With a details section, children are listed as rows. Otherwise cells use the
                // collection's thumbnail type, falling back to the default when the item is not a
                // Collection.
                model.includeDetailsSection -> ItemViewType.Row()
                else -> ItemViewType.Cell(thumbnailType = (item as? Collection).getThumbnailTypeOrDefault())
            }
        )
    )
}

/** Shows [itemsListHeader] above the list, or hides the header when null. */
internal fun loadItemHeaderStateUpdate(itemsListHeader: ItemsListHeader?) = { state: ItemDetailsViewModel.State ->
    state.copy(
        itemContentState = state.itemContentState.copy(
            itemsListHeader = itemsListHeader,
            isListHeaderVisible = itemsListHeader != null
        )
    )
}

/** The item could not be listed (e.g. a series without seasons): stop loading, show an empty list. */
internal val loadItemErrorStateUpdate = { state: ItemDetailsViewModel.State ->
    state.copy(
        itemContentState = state.itemContentState.copy(
            isLoading = false,
            itemsPagingData = PagingData.empty()
        )
    )
}

/*
 * Builds a state updater that shows a selection header for the chosen season, with the series as
 * its context parent, and replaces the items list with empty paging data.
 */
package tv.vhx.collection

import androidx.paging.PagingData
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.orZero
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

internal class ItemDetailsViewModelLoadSelectedSeasonUpdate(
        private val season: Collection,
        private val series: Item
) {

    operator fun invoke(state: ItemDetailsViewModel.State) = state.run {
        copy(
                itemContentState = itemContentState.copy(
                        itemsListHeader = ItemsListHeader.SelectionListHeader(
                                itemContext = ItemContext(
                                        item = season,
                                        parent = ContextParent.from(series)
                                ),
                                hasMoreThanOneItem = (series as? Collection)?.seasonsCount.orZero() > 1
                        ),
                        isListHeaderVisible = true,
                        itemsPagingData = PagingData.empty()
                )
        )
    }
}

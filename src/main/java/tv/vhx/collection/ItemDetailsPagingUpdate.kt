/*
 * Replaces the screen's item page stream with new paging data and leaves every other state field
 * unchanged.
 */
package tv.vhx.collection

import androidx.paging.PagingData
import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

internal fun ItemDetailsViewModel.applyPagingData(data: PagingData<ItemContext<Item>>) =
    updateScreenState { state ->
        state.copy(itemContentState = state.itemContentState.copy(itemsPagingData = data))
    }

package tv.vhx.tv.details

import androidx.paging.PagingData
import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/**
 * Applies the loaded [ItemContext] and a page holding only the overview row to the view state,
 * ending the loading state and clearing any previous error.
 */
internal class RefreshSuccessUpdate(
    private val viewModel: TvItemDetailsViewModel,
    private val itemContext: ItemContext<Item>
) : Function1<TvItemDetailsViewModel.TvItemDetailsViewState, TvItemDetailsViewModel.TvItemDetailsViewState> {

    override fun invoke(state: TvItemDetailsViewModel.TvItemDetailsViewState): TvItemDetailsViewModel.TvItemDetailsViewState {
        // listOfNotNull gives an empty page when the overview row is null, so no null row reaches
        // the list.
        val pagingData = PagingData.from(listOfNotNull<androidx.leanback.widget.Row>(viewModel.itemDetailsOverviewRow))
        return state.copy(itemContext = itemContext, pagingData = pagingData, isLoading = false, error = null)
    }
}

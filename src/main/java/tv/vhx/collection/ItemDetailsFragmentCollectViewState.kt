package tv.vhx.collection

import kotlinx.coroutines.flow.collectLatest

import tv.vhx.ui.StatefulView
import tv.vhx.video.ItemContentView

internal suspend fun ItemDetailsFragment<*>.collectItemDetailsViewState() {
    model.itemDetailsViewState.collectLatest { state ->
        state.itemContext?.item?.let {
            setupToolbarWithItem(it)
        }
        (binding.itemContentView as StatefulView<ItemContentView.State>).setState(state.itemContentState)
    }
}

/*
 * Copies each item-details view state into the toolbar and content view; collectLatest drops a
 * state's handling once a newer one arrives.
 */
package tv.vhx.collection

import kotlinx.coroutines.flow.collectLatest

internal suspend fun ItemDetailsFragment<*>.collectItemDetailsViewState() {
    model.itemDetailsViewState.collectLatest { state ->
        state.itemContext?.item?.let {
            setupToolbarWithItem(it)
        }
        binding.itemContentView.setState(state.itemContentState)
    }
}

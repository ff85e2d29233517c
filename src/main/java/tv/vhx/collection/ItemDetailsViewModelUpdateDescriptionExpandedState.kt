/*
 * Returns a copy of the screen state with only the details view's expand state replaced; if there
 * is no details view state, it stays null.
 */
package tv.vhx.collection

import tv.vhx.ui.item.ItemDetailsView

private class ItemDetailsViewModelUpdateDescriptionExpandedState(
        private val expandState: ItemDetailsView.State.ExpandState
) {

    operator fun invoke(state: ItemDetailsViewModel.State) = state.run {
        copy(
                itemContentState = itemContentState.copy(
                        itemDetailsViewState = itemContentState.itemDetailsViewState?.copy(
                                expandState = expandState
                        )
                )
        )
    }
}

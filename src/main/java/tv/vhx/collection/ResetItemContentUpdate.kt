/*
 * Shared state transform that ends loading and keeps all other content.
 */
package tv.vhx.collection

internal val resetItemContentUpdate = { state: ItemDetailsViewModel.State ->
    state.copy(itemContentState = state.itemContentState.copy(isLoading = false))
}

/*
 * Turns the factory's call-to-actions for an item into styled buttons and writes them into the
 * details view state, which also ends loading. A cancellation is rethrown, while any other failure
 * only ends loading.
 */
package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.rx2.await
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionFactory

internal suspend fun ItemDetailsViewModel.fetchCallToActions(
    item: Item,
    config: CallToActionFactory.Config
) {
    try {
        val itemContext = ItemContext(item)
        // await() suspends until the Rx source emits; an Rx error is thrown here and reaches the
        // catch below.
        val callToActions = CallToActionFactory.from(
            itemContext,
            BrandInteractor.siteApiClient,
            config
        ).await()

        // Style rule: a PreOrdered action is always Info, and otherwise the first action is
        // Primary and the rest Secondary. For example, [Play, Trailer] gives Play Primary and
        // Trailer Secondary, and a PreOrdered action at index 0 still gets Info.
        val callToActionButtonStates = callToActions.mapIndexed { index, cta ->
            CallToActionButton.State.from(
                cta = cta,
                style = when (cta) {
                    is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                    else -> when (index > 0) {
                        true -> CallToActionButton.Style.Secondary
                        else -> CallToActionButton.Style.Primary
                    }
                },
                onClick = ::onCallToActionButtonPressed
            )
        }

        // If itemDetailsViewState is null, the safe call keeps it null, so the buttons are dropped
        // but isLoading is still cleared.
        updateScreenState { state ->
            state.copy(
                itemContentState = state.itemContentState.copy(
                    itemDetailsViewState = state.itemContentState.itemDetailsViewState?.copy(
                        callToActionContainerState = state.itemContentState.itemDetailsViewState
                            .callToActionContainerState.copy(
                            callToActionStates = callToActionButtonStates
                        )
                    ),
                    isLoading = false
                )
            )
        }
    } catch (exception: Exception) {
        // A newer load cancelled this one: it keeps the state. Any other failure is logged and
        // ends loading, with the earlier actions kept.
        if (exception is CancellationException) throw exception
        exception.printStackTrace()
        updateScreenState { state -> state.copy(itemContentState = state.itemContentState.copy(isLoading = false)) }
    }
}

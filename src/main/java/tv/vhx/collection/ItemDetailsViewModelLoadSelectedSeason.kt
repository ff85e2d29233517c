/*
 * Fetches one season by id and applies it to the screen state as the list header. It then reloads
 * call-to-actions for the current item with that season, and invalidates the items list so that
 * paging reloads. A failed fetch is only logged and returns early, leaving the state unchanged.
 */
package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.action.CallToActionFactory

internal class ItemDetailsViewModelLoadSelectedSeason(
        private val seasonId: Long,
        private val model: ItemDetailsViewModel,
        private val series: Item
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val season: Collection = try {
            BrandInteractor.siteApiClient.collection(seasonId).get().await()
        } catch (exception: Exception) {
            scope.debugLog("ERROR", exception)
            return
        }

        model.updateScreenState(ItemDetailsViewModelLoadSelectedSeasonUpdate(season, series)::invoke)

        model.itemDetailsViewState.value.itemContext?.item?.let {
            model.loadCallToActions(it, CallToActionFactory.Config(season.id))
        }

        model.itemsListPagingSourceFactory.invalidate()
    }
}

/*
 * Loads an item from an Rx Single and writes it into the view model's screen state in stages.
 * Items that are not series get a sort or simple list header, a refreshed items list and their
 * call-to-actions. A series collection only gets a selected season id. A NoSuchElementException
 * shows the error state, and any other exception is passed to the UI's error message.
 */
package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

internal class ItemDetailsViewModelLoadItem(
        private val asyncItem: Single<Item>,
        private val model: ItemDetailsViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val item = asyncItem.await()
            // The item goes into the state first, so includeDetailsSection sees its type.
            model.updateScreenState { it.copy(itemContext = ItemContext(item)) }
            // The details view state is built only when the model includes the details section;
            // otherwise it stays null.
            val itemDetailsViewState = item.takeIf { model.includeDetailsSection }?.let { model.buildItemDetailsViewStateFromItem(it) }

            model.updateScreenState(
                    expression = loadItemStateUpdate(
                            item = item,
                            itemDetailsViewState = itemDetailsViewState,
                            model = model
                    )
            )

            if (item !is Collection || item.type != CollectionType.SERIES) {
                val itemsListHeader = when (item) {
                    is Collection -> ItemsListHeader.SortListHeader(item)
                    else -> ItemsListHeader.SimpleListHeader(item)
                }

                // The header is built either way, but it is passed as null when the details
                // section is excluded.
                model.updateScreenState(loadItemHeaderStateUpdate(if (model.includeDetailsSection) itemsListHeader else null))

                model.itemsListPagingSourceFactory.invalidate()

                model.loadCallToActions(item)
            } else {
                // Uses the saved season, or the first season when none was saved
                model.selectedSeasonId = VHXApplication.preferences.getSelectedSeason(item.id).takeIf { it != 0L } ?: model.loadSeasons(item).first().id
            }
        } catch (e: NoSuchElementException) {
            // A NoSuchElementException, such as one from first() on an empty seasons list,
            // switches the screen to the error state.
            scope.debugLog("ERROR", e)
            model.updateScreenState(loadItemErrorStateUpdate)
        } catch (e: Exception) {
            model.uiActions?.showErrorMessage(e)
        }
    }
}

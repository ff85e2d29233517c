/*
 * Loads an item's call-to-action buttons and its my-list status off the main thread, then writes
 * both into the details view state; if either load throws, only the error is written instead.
 */
package tv.vhx.tv.details

import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.rx2.await
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToActionFactory

internal suspend fun loadCtasAndMyListStatus(itemContext: ItemContext<*>, viewModel: TvItemDetailsViewModel) {

    try {

        val ctas = CallToActionFactory.from(itemContext, BrandInteractor.getSiteApiClient())
            .subscribeOn(Schedulers.io())
            .await()

        // This is null when there is no list manager or my-list access is not granted, and the
        // access check runs before any list query.
        val myListStatus = UserController.getMyListManager()
                ?.takeIf { AccessController.checkMyList(itemContext) == AccessResult.Granted }
                ?.isOnMyList(itemContext.item)
                ?.subscribeOn(Schedulers.io())
                ?.await()

        viewModel.updateItemViewState { state ->
            state.copy(ctas = ctas, isOnMyList = myListStatus)
        }

    } catch (e: Exception) {

        viewModel.updateItemViewState { it.copy(error = e) }
    }
}

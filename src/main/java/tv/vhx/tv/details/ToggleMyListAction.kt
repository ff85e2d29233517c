/*
 * Toggles an item's presence on My List by asking the manager whether the item is listed, then
 * removing or adding it and emitting the inverted flag. Work runs on the IO scheduler and the
 * result is delivered on the main thread, where the view model's item state is updated; the
 * subscription is added to the view model's disposables.
 */
package tv.vhx.tv.details

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.addToContainer
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ItemContext

internal class ToggleMyListAction(
    private val itemContext: ItemContext<Item>,
    private val viewModel: TvItemDetailsViewModel
) : (MyListManager) -> Unit {
    override fun invoke(withMyListManager: MyListManager) {
        // Failures at any stage surface only as toasts, and the empty onError below keeps them
        // from reaching RxJava's global error handler.
        withMyListManager.isOnMyList(itemContext.item)
            // The lookup failed: nothing is toggled.
            .doOnError { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) }
            .flatMap { isOnMyList ->
                // Toggle the item, then emit the new on-list state
                if (isOnMyList) {
                    // Removal shows its own error toast, and the error still ends the chain.
                    withMyListManager.removeFromWatchlist(itemContext, viewModel.screen)
                        .doOnError {
                            VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                        }
                } else {
                    withMyListManager.addToWatchlist(itemContext, viewModel.screen)
                        .doOnError {
                            VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                        }
                }.andThen(Single.just(!isOnMyList))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onSuccess = { inList ->
                    viewModel.updateItemViewState {
                        // Reached only once the add or remove completes; for example, an item that
                        // was already listed yields false.
                        it.copy(isOnMyList = inList)
                    }
                }
            )
            .addToContainer(viewModel.disposables)
    }
}

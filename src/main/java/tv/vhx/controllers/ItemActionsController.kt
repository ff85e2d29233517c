package tv.vhx.controllers

import androidx.annotation.StringRes
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext

/**
 * The actions of an item's options menu (My List add/remove) and their execution;
 * [screen] tells analytics where they were asked for. Call [destroy] with the owner.
 */
class ItemActionsController(private val screen: () -> Screen?) {

    enum class Action(@StringRes val titleRes: Int) {
        ADD_TO_MY_LIST(R.string.general_actions_add_to_my_list_text),
        REMOVE_FROM_MY_LIST(R.string.general_actions_remove_from_my_list_text),
    }

    private val disposables = CompositeDisposable()

    /** What the user can do with the item now (add while signed out leads to a gate). */
    fun actionsFor(itemContext: ItemContext<*>): Single<List<Action>> =
        UserController.withMyListManager { it.isOnMyList(itemContext.item) }
            ?.map { onList -> listOf(if (onList) Action.REMOVE_FROM_MY_LIST else Action.ADD_TO_MY_LIST) }
            ?.onErrorReturnItem(listOf(Action.ADD_TO_MY_LIST))
            ?: Single.just(listOf(Action.ADD_TO_MY_LIST))

    /**
     * Runs [action] on the item; [onAccessDenied] gets a denial (e.g. signed out) instead, and
     * [onDone] runs on the main thread after success. Failures show a toast.
     */
    fun perform(
        action: Action,
        itemContext: ItemContext<*>,
        onAccessDenied: (AccessResult.AccessDenied) -> Unit,
        onDone: () -> Unit = {},
    ) {
        val access = AccessController.checkMyList(itemContext)
        val manager = UserController.getMyListManager()
        if (access is AccessResult.AccessDenied || manager == null) {
            onAccessDenied(access as? AccessResult.AccessDenied ?: AccessResult.AccessDenied.RequiresAuthentication(itemContext))
            return
        }
        val adding = action == Action.ADD_TO_MY_LIST
        (if (adding) manager.addToWatchlist(itemContext, screen()) else manager.removeFromWatchlist(itemContext, screen()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { VHXApplication.showToast(if (adding) R.string.general_actions_my_list_add_error else R.string.general_actions_my_list_remove_error) },
                onComplete = onDone,
            )
            .addTo(disposables)
    }

    fun destroy() = disposables.clear()
}

/*
 * Shows the actions available for an item in a list dialog. One path fetches the actions on an IO
 * thread and shows them on the main thread; the other shows a given list at once. A picked action
 * goes to the controller, which reports either access denial or completion. A dismiss made before
 * the actions arrive stops the dialog from appearing.
 */
package tv.vhx.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext

/**
 * The options menu of an item (My List add / remove, ...): lists the actions and performs the one
 * picked through the [ItemActionsController].
 */
class ItemActionsDialog private constructor() {

    /**
     * Null until show has found a non-empty list of actions.
     */
    private var dialog: AlertDialog? = null
    /**
     * The pending lookup; it is set only by the first showActionsDialog.
     */
    private var loading: Disposable? = null
    /**
     * Once set, show does nothing, so a lookup that finishes late cannot open a dialog that was
     * already dismissed.
     */
    private var dismissed = false
    /**
     * Passed to the controller with each action, so it runs when the action completes.
     */
    private var onDone: () -> Unit = {}

    /**
     * Safe to call before anything has loaded or been shown: it cancels the lookup and closes any
     * dialog.
     */
    fun dismiss() {
        dismissed = true
        loading?.dispose()
        dialog?.dismiss()
    }

    private fun show(
            context: Context,
            controller: ItemActionsController,
            itemContext: ItemContext<*>,
            actions: List<ItemActionsController.Action>,
            onAccessDenied: (AccessResult.AccessDenied) -> Unit,
    ) {
        // An item with no actions shows no dialog at all.
        if (dismissed || actions.isEmpty()) return
        // The index of the tapped row picks the action, because the titles are listed in the same
        // order as the actions.
        dialog = AlertDialog.Builder(context)
                .setTitle(itemContext.item.title)
                .setItems(actions.map { context.getString(it.titleRes) }.toTypedArray()) { _, which ->
                    controller.perform(actions[which], itemContext, onAccessDenied, onDone)
                }
                .show()
    }

    companion object {
        /** Looks the item's actions up, then shows them; a denied action opens the matching gate, a done one calls [onDone]. */
        fun showActionsDialog(context: Context, controller: ItemActionsController, itemContext: ItemContext<*>, onDone: () -> Unit = {}): ItemActionsDialog? =
                ItemActionsDialog().apply {
                    this.onDone = onDone
                    // Lookup errors are ignored, so a failure simply shows nothing; a denied
                    // action opens a gate in this same context.
                    loading = controller.actionsFor(itemContext)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = {}) { actions ->
                                show(context, controller, itemContext, actions) { openGate(context, it) }
                            }
                }

        /** Shows the given [actions] of the item at once. */
        fun Context.showActionsDialog(
                controller: ItemActionsController,
                itemContext: ItemContext<*>,
                actions: List<ItemActionsController.Action>,
                onAccessDenied: (AccessResult.AccessDenied) -> Unit,
        ): ItemActionsDialog = ItemActionsDialog().apply { show(this@showActionsDialog, controller, itemContext, actions, onAccessDenied) }

        /**
         * The gate action is built from the denial, and navigation happens only if the context is
         * a NavigationController; errors are ignored.
         */
        private fun openGate(context: Context, accessDenied: AccessResult.AccessDenied) {
            GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {}) { action ->
                        (context as? NavigationController)?.navigateTo(GateActionRouter(Screen.NONE).getTargetFor(action))
                    }
        }
    }
}

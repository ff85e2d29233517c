/*
 * Shows My List in a RecyclerView whose adapter is a fragment field, so its data survives view
 * recreation. load runs on creation, on return to the foreground, after the auth gate reports a
 * result and from the item options dialog. It asks UserController for the My List manager, fetches
 * the first page and hands the result to show. show stores the items and refreshes the whole
 * adapter. The adapter derives its row count, and one view type for all rows, from items and the
 * sign-in state.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.UserController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The phone library tab: the signed-in user's My List, or [EmptyListViewHolder] when it is empty or
 * nobody is signed in (Explore goes to the browse tab, Sign up to the sign-up gate).
 */
class LibraryFragment : BaseFragment(), EmptyListViewHolder.ActionListener {

    override val screen: Screen? = Screen.LIBRARY

    private val disposables = CompositeDisposable()
    /**
     * Lives as long as the fragment, so it is destroyed in onDestroy, not with the view.
     */
    private val itemActionsController = ItemActionsController { Screen.LIBRARY }
    /**
     * null means not loaded yet and gives no rows; an empty list means loaded and gives one
     * empty-state row.
     */
    private var items: List<ItemContext<Item>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.library_list
            layoutManager = SafeLinearLayoutManager(context)
            adapter = listAdapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Signed in or up through the gate opened here: the list is the account's now.
        parentFragmentManager.setFragmentResultListener(AuthGateFragment.AUTH_RESULT, viewLifecycleOwner) { _, _ -> load() }
        load()
    }

    override fun onEnteredForeground() = load()

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        itemActionsController.destroy()
    }

    /** Loads My List's first page (signed out, or on failure: the empty state). */
    private fun load() {
        // With no manager the empty state shows at once; the adapter then picks the signed-out row
        // if UserController.isSignedIn is false.
        val manager = UserController.getMyListManager() ?: return show(emptyList())
        manager.refresh()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { show(emptyList()) },
                onSuccess = { list -> show(list.itemsPage.items.map { ItemContext(it, ContextParent.from(list.collection)) }) }
            )
            .addTo(disposables)
    }

    private fun show(list: List<ItemContext<Item>>) {
        items = list
        // A full reset, because moving between items and the empty row changes both the count and
        // the view type.
        listAdapter.notifyDataSetChanged()
    }

    override fun onExploreButtonPressed() {
        homeActivity?.selectTab(R.id.home_tab_browse)
    }

    override fun onSignUpButtonPressed() {
        homeActivity?.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_UP))
    }

    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        // The options dialog is given load as its callback, so the list can be fetched again from
        // it.
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected ->
                homeActivity?.navigateTo(ItemRouter(Screen.LIBRARY).getTargetFor(action.itemContext))
            is VHXListItemHolder.ListItemAction.OptionsSelected ->
                context?.let { ItemActionsDialog.showActionsDialog(it, itemActionsController, action.itemContext, ::load) }
        }
    }

    /** The items, or one empty-state row once loaded with none. */
    private val listAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Example: items null gives 0, an empty list gives 1 (the empty row), three items give 3.
        override fun getItemCount() = items?.size?.takeIf { it > 0 } ?: if (items != null) 1 else 0

        // The type depends on the list state, not the position. Every row is ITEM when there are
        // items; otherwise the single row is EMPTY when signed in and SIGNED_OUT when not.
        override fun getItemViewType(position: Int) = when {
            !items.isNullOrEmpty() -> ITEM
            UserController.isSignedIn -> EMPTY
            else -> SIGNED_OUT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == ITEM) VHXListItemHolder(parent, ::onItemAction)
            else EmptyListViewHolder(parent, R.string.library_my_list_empty_text, this@LibraryFragment, showSignUp = viewType == SIGNED_OUT)

        // Only item rows bind; the empty row is complete when constructed. items is non-null here
        // because ITEM requires a non-empty list.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? VHXListItemHolder)?.bind(items!![position])
        }
    }

    private companion object {
        const val ITEM = 0
        const val EMPTY = 1
        const val SIGNED_OUT = 2
    }
}

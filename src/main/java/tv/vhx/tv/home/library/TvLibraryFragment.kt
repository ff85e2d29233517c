package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.extension.showErrorFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.ui.item.ItemContext

/**
 * The Library page of the TV home: rows of the user's Continue watching, My List and purchases
 * (first items of each, then a "view all" card). Signed out or with nothing saved, it shows
 * [TvLibraryEmptyFragment] instead; a failed load shows the error page with its retry.
 */
class TvLibraryFragment : RowsSupportFragment() {

    private val rowsAdapter = ArrayObjectAdapter(NoShadowListRowPresenter.getInstance())
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = super.onCreateView(inflater, container, savedInstanceState)
        return FrameLayout(inflater.context).apply {
            addView(rows)
            addView(FrameLayout(context).apply { id = R.id.tv_library_empty_container })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener {
            override val itemRouter = ItemRouter(Screen.LIBRARY)
            override val navigationController get() = activity as? NavigationController
        }
        onItemViewSelectedListener = TvLibraryOnRowSelectedListener()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    /** Loads the rows again (after signing in or out). */
    fun refresh() {
        if (view != null) load()
    }

    private fun load() {
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val rows = try {
                listOfNotNull(
                    rowOf(UserController.withResumeManager(ResumeCollectionSelector), CONTINUE_WATCHING_ROW) { continueWatchingItems() },
                    rowOf(UserController.withMyListManager(MyListCollectionSelector), MY_LIST_ROW) { myListItems() },
                    rowOf(UserController.withPurchasesManager(PurchasesCollectionSelector), PURCHASES_ROW) { purchasedItems() }
                )
            } catch (e: Exception) { null }
            ensureActive() // a load replaced by a newer one shows nothing
            rowsAdapter.setItems(rows.orEmpty(), null)
            if (rows != null) showEmpty(rows.isEmpty()) else {
                showErrorFragment(R.id.tv_library_empty_container) { load() }
                verticalGridView?.visibility = View.GONE // once the error page is there, the focus goes to it (not to the sidebar)
            }
        }
    }

    /** The row of [collection]'s first items, or null when signed out or empty; a failing load throws. */
    private suspend fun rowOf(collection: Collection?, id: Long, load: suspend () -> ItemsPage<out Item>): ListRow? {
        collection ?: return null
        val page = load()
        if (page.items.isEmpty()) return null
        val cards = page.items.map { CardPresenter.CardItem.Item(ItemContext(it)) }
        val viewAll = CardPresenter.CardItem.ViewAll.Parent(collection)
        return ListRow(HeaderItem(id, collection.title), ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(cards + viewAll) })
    }

    private fun showEmpty(empty: Boolean) {
        verticalGridView?.visibility = if (empty) View.GONE else View.VISIBLE // the focus goes to the empty page
        val current = childFragmentManager.findFragmentById(R.id.tv_library_empty_container)
        when {
            empty && current !is TvLibraryEmptyFragment -> childFragmentManager.beginTransaction()
                .replace(R.id.tv_library_empty_container, TvLibraryEmptyFragment()).commitAllowingStateLoss()
            !empty && current != null -> childFragmentManager.beginTransaction().remove(current).commitAllowingStateLoss()
        }
    }

    private companion object {
        const val CONTINUE_WATCHING_ROW = 1L
        const val MY_LIST_ROW = 2L
        const val PURCHASES_ROW = 3L
    }
}

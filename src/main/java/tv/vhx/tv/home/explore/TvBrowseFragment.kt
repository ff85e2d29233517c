/*
 * Builds the Explore page. On creation it fetches the first page of the site's browse list, keeps
 * only the collections and turns each one into a row with a CollectionItemsSource built for that
 * collection. The view stacks an error container over the rows. A failed fetch hides the rows and
 * shows an error page there, and its retry runs load again. Loading starts in onCreate, before any
 * view exists, so the fragment transactions in load are guarded by a view check.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/**
 * The Explore page of the TV home: one row per collection of the site's home, each with its first
 * items and a "view all" card.
 */
class TvBrowseFragment : RowsSupportFragment() {

    /**
     * Kept as a field, so rows already loaded are reused when the view is recreated; each row is
     * drawn by the NoShadowListRowPresenter.
     */
    private val rowsAdapter = ArrayObjectAdapter(NoShadowListRowPresenter.getInstance())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance, not on every return to the page, so the rows are not
        // fetched again when the view is rebuilt.
        load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = super.onCreateView(inflater, container, savedInstanceState)
        return FrameLayout(inflater.context).apply {
            addView(rows)
            // Added after the rows so it is drawn above them; load passes this id to
            // showErrorFragment.
            addView(FrameLayout(context).apply { id = R.id.tv_browse_error_container })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener {
            override val itemRouter = ItemRouter(Screen.BROWSE)
            // A getter, so the activity is read at click time and is null once the fragment is
            // detached.
            override val navigationController get() = activity as? NavigationController
        }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // await suspends until the Rx call finishes, and an API failure is thrown into the
                // catch below; browse entries that are not collections are dropped.
                val collections = BrandInteractor.siteApiClient.browse(1, PAGE_SIZE).await().items.filterIsInstance<Collection>()
                rowsAdapter.setItems(collections.map(::rowOf), null)
                // The result can arrive before onCreateView has run, so the error page is only
                // touched once a view exists.
                if (view != null) removeErrorFragment(null)
                // Brings back the grid hidden by an earlier failure, for example after a
                // successful retry.
                verticalGridView?.visibility = View.VISIBLE
            } catch (e: Exception) {
                verticalGridView?.visibility = View.GONE // the focus goes to the error page
                // The retry calls load again, which on success removes this page and shows the
                // grid.
                if (view != null) showErrorFragment(R.id.tv_browse_error_container) { load() }
            }
        }
    }

    /**
     * The header id is the collection id, and the card style comes from the collection's thumbnail
     * type. Collection and extra-file items become item cards, the view-all entry becomes a
     * ViewAll.Parent card, and placeholders become the placeholder card. The source runs in the
     * fragment's lifecycleScope, so its loads end when the fragment is destroyed.
     */
    private fun rowOf(collection: Collection) = CollectionItemsListRow(
        collection,
        HeaderItem(collection.id, collection.title),
        ItemsRowAdapter(CardPresenter.getInstance(CardPresenter.Config(collection.thumbnailTypeOrDefault))),
        CollectionItemsSource<CardPresenter.CardItem>(
            apiClient = BrandInteractor.siteApiClient,
            collection = collection,
            coroutineScope = lifecycleScope,
            collectionItemToPresenterItem = { CardPresenter.CardItem.Item(it) },
            extraFileItemToPresenterItem = { CardPresenter.CardItem.Item(it) },
            viewAllItemToPresenterItem = { CardPresenter.CardItem.ViewAll.Parent(it) },
            placeholderToPresenterItem = { CardPresenter.CardItem.Placeholder }
        )
    )

    private companion object {
        // Only page 1 is requested, so collections beyond the first 20 browse entries never get a
        // row.
        const val PAGE_SIZE = 20
    }
}

package tv.vhx.tv.home.search

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/**
 * Searches the catalogue for the TV search page: one row of videos (and live events) and one row
 * of collections. Activity-scoped, so the results stay while the user moves between pages.
 */
class TvSearchViewModel : ViewModel() {

    data class State(
        val query: String = "",
        val listRows: List<Row> = emptyList(),
        val showEmptyMessage: Boolean = false,
        val showLoading: Boolean = false,
        val showError: Boolean = false
    )

    private val _searchState = MutableStateFlow(State())
    val searchState: StateFlow<State> get() = _searchState

    /** How many videos the last search found; the total for item-selected analytics. */
    var videosCount = 0
        private set

    /** How many collections the last search found. */
    var collectionsCount = 0
        private set

    private var searchJob: Job? = null

    fun search(query: String) {
        searchJob?.cancel()
        if (query.isBlank()) {
            videosCount = 0
            collectionsCount = 0
            _searchState.value = State(query = query)
            return
        }
        _searchState.value = _searchState.value.copy(query = query, showLoading = true, showError = false)
        searchJob = viewModelScope.launch {
            _searchState.value = try {
                val items = BrandInteractor.siteApiClient.searchApi.search(query, 1, PAGE_SIZE).await().items
                val videos = items.filter { it is OttVideo || it is LiveEvent }
                val collections = items.filterIsInstance<Collection>()
                videosCount = videos.size
                collectionsCount = collections.size
                val rows = listOfNotNull(
                    rowOf(TvSearchFragment.VIDEOS_ROW, R.string.tv_search_videos_row_title, videos),
                    rowOf(COLLECTIONS_ROW, R.string.tv_search_collections_row_title, collections)
                )
                State(query = query, listRows = rows, showEmptyMessage = rows.isEmpty())
            } catch (e: Exception) {
                ensureActive() // a search cancelled by the next one is no error
                State(query = query, showError = true)
            }
        }
    }

    /** Runs the last search again (after an error). */
    fun retry() = search(_searchState.value.query)

    private fun rowOf(id: Int, titleRes: Int, items: List<Item>): Row? = items.takeIf { it.isNotEmpty() }?.let {
        val adapter = ItemsRowAdapter(CardPresenter.getInstance())
        adapter.setItems(it.map { item -> CardPresenter.CardItem.Item(ItemContext(item)) })
        TvSearchFragment.SearchRow(HeaderItem(id.toLong(), VHXApplication.getString(titleRes)), adapter)
    }

    private companion object {
        const val COLLECTIONS_ROW = 2
        const val PAGE_SIZE = 50
    }
}

package tv.vhx.video.metadata

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.NetworkState

/** The searched metadata stored in a [MetadataSearchFragment]'s arguments. */
fun argsSearchableMetadata(args: Bundle): SearchableMetadata = SearchableMetadataImpl(
        args.getString(MetadataSearchFragment.METADATA_QUERY_KEY).orEmpty(),
        args.getString(MetadataSearchFragment.METADATA_QUERY_VALUE).orEmpty()
)

/**
 * Searches the videos with a piece of metadata (a cast member, crew member or tag). The query is
 * read through [argReader] (the fragment's arguments) at each [refresh]; all result pages are
 * loaded one after the other into [videos]. [onError] hears of failures.
 */
class MetadataSearchViewModel(
        private val argReader: (String) -> String?,
        private val onError: (Throwable) -> Unit,
) : ViewModel() {

    class Factory(private val argReader: (String) -> String?, private val onError: (Throwable) -> Unit) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MetadataSearchViewModel(argReader, onError) as T
    }

    private val _videos = MutableLiveData<List<ItemContext<Item>>>(emptyList())
    val videos: LiveData<List<ItemContext<Item>>> get() = _videos

    private val _networkState = MutableLiveData<NetworkState>()
    val networkState: LiveData<NetworkState> get() = _networkState

    private val disposables = CompositeDisposable()
    private var loadedQuery: SearchableMetadata? = null

    /** Searches [key] = [value] unless that is already the loaded search. */
    fun setMetadata(key: String, value: String) {
        if (loadedQuery != SearchableMetadataImpl(key, value)) refresh()
    }

    /** Searches again from the first page, with the query now in the arguments. */
    fun refresh() {
        disposables.clear()
        val key = argReader(MetadataSearchFragment.METADATA_QUERY_KEY)
        val value = argReader(MetadataSearchFragment.METADATA_QUERY_VALUE).orEmpty()
        _videos.value = emptyList()
        if (key.isNullOrBlank()) {
            _networkState.value = NetworkState.LOADED
            return
        }
        loadedQuery = SearchableMetadataImpl(key, value)
        loadPage(SearchableMetadataImpl(key, value), 1)
    }

    private fun loadPage(metadata: SearchableMetadata, page: Int) {
        _networkState.value = NetworkState.LOADING
        BrandInteractor.siteApiClient.searchApi.videos(metadata = metadata, page = page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            loadedQuery = null
                            _networkState.value = NetworkState.error(it.message)
                            onError(it)
                        },
                        onSuccess = { results ->
                            _videos.value = _videos.value.orEmpty() + results.items.map { ItemContext(it) }
                            if (results.pagination.hasNextPage && page < MAX_PAGES) loadPage(metadata, page + 1)
                            else _networkState.value = NetworkState.LOADED
                        }
                )
                .addTo(disposables)
    }

    fun dispose() = disposables.clear()

    override fun onCleared() = dispose()

    private companion object {
        const val MAX_PAGES = 20
    }
}

package tv.vhx.video.metadata

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.models.Pagination
import tv.vhx.api.response.ResultsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.NetworkState

abstract class MetadataSearchFragment : Fragment() {

    private val lifeCycleOwnerObserver: Observer<LifecycleOwner> by lazy {
        Observer { lifecycleOwner ->
            if (lifecycleOwner != null) {
                model.videos.observe(lifecycleOwner, adapter::submitList)
                model.networkState.observe(lifecycleOwner) { networkState ->
                    when (networkState.status) {
                        NetworkState.Status.RUNNING -> when {
                            // An empty list shows the full-screen loading view, while a list with
                            // items gets a loading row appended so the loaded items stay visible.
                            adapter.itemCount == 0 -> loadingView?.visibility = View.VISIBLE
                            else -> adapter.showLoadingItem()
                        }
                        NetworkState.Status.SUCCESS -> {
                            // Either the full-screen view or the loading row may be showing, so
                            // both are cleared.
                            loadingView?.visibility = View.GONE
                            adapter.hideLoadingItem()
                            hideNetworkErrorView()
                        }
                        NetworkState.Status.FAILED -> {
                            loadingView?.visibility = View.GONE
                            showNetworkErrorView()
                        }
                    }
                }
            }
        }
    }

    private fun searchPage(page: Int): Single<ResultsPage> {
        val args = requireArguments()
        val key = args.getString("query_key")
        // Without a metadata key there is nothing to search for
        return if (!key.isNullOrBlank()) {
            val value = args.getString("query_value") ?: ""
            BrandInteractor.siteApiClient.searchApi.videos(
                metadata = SearchableMetadataImpl(key, value),
                page = page
            )
        } else {
            // A blank or missing key gives an empty page at once, without a network call.
            Single.just(ResultsPage(emptyList(), Pagination.empty))
        }
    }

    /**
     * Every page number gets the same empty page.
     */
    private fun emptySearchPage(@Suppress("UNUSED_PARAMETER") page: Int): Single<ResultsPage> {
        return Single.just(ResultsPage(emptyList(), Pagination.empty))
    }

    private suspend fun setArgumentsMetadata(args: Bundle?) {
        // Null arguments leave the metadata unchanged.
        args?.let {
            setMetadata(
                metadata = argsSearchableMetadata(it),
                itemId = it.getLong("item_id"),
                itemType = it.getSerializable("item_type") as AnalyticsItemType,
                parent = it.getParcelable<ContextParent>("item_type")
            )
        }
    }
}

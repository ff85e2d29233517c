package tv.vhx.collection

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The details of a collection (series, movie, playlist, category): its header, actions and items.
 */
class CollectionDetailsFragment : ItemDetailsFragment<Collection>() {

    override val screen: Screen? = Screen.COLLECTION_DETAIL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        val collectionId = args.getLong(ITEM_ID_EXTRA)
        // A requested season is stored as the series' saved season, which the loader picks.
        args.getLong(SELECTED_SEASON_EXTRA).takeIf { it > 0L }?.let {
            VHXApplication.preferences.setSelectedSeason(collectionId, it)
        }
        if (savedInstanceState == null) {
            AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId, AnalyticsItemType.Collection)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loaded once the view's UI actions are set, so a failed load reaches showErrorMessage; the
        // model outlives configuration changes: load only once.
        if (model.itemDetailsViewState.value.itemContext == null) {
            model.loadItem(BrandInteractor.siteApiClient.collection(requireArguments().getLong(ITEM_ID_EXTRA)).get())
        }
    }

    companion object {
        /**
         * @param selectedSeasonId season to show first (series)
         * @param forceHideDetails list the items as a grid without the details section ("see all")
         * @param videoId a video to open on top at once (deep link)
         */
        fun newInstance(
                collectionId: Long,
                selectedSeasonId: Long = 0L,
                forceHideDetails: Boolean = false,
                videoId: Long = 0L,
        ) = CollectionDetailsFragment().apply {
            arguments = bundleOf(
                    ItemDetailsFragment.ITEM_ID_EXTRA to collectionId,
                    ItemDetailsFragment.SELECTED_SEASON_EXTRA to selectedSeasonId,
                    ItemDetailsFragment.FORCE_HIDE_DETAILS_EXTRA to forceHideDetails,
                    ItemDetailsFragment.VIDEO_ID_EXTRA to videoId,
            )
        }
    }
}

/*
 * Shows a bottom sheet listing a series' seasons, loaded page by page, and returns the one the
 * user taps to the caller as a fragment result. The from factory stores the series id and the
 * currently selected season id in the arguments. onViewCreated reads them, pages through the
 * series' collection, turns each item into a SeasonOption with the matching id flagged, and feeds
 * the list while the view is started. A failed first load shows a toast and closes the sheet; a
 * tap posts the season id and dismisses.
 */
package tv.vhx.collection.season

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import androidx.paging.map
import androidx.recyclerview.widget.ConcatAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.DialogSeasonChooserBinding
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter
import tv.vhx.util.adapters.pagination.DelayedLoadStateAdapter
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment

/**
 * A BottomSheet that allows the user to choose from a season in a series.
 */
class SeasonSelectionDialog: RoundedBottomSheetDialogFragment() {

    /**
     * Parcelable by hand; the field order written here must match the order read back in the
     * private constructor below.
     */
    data class SeasonOption(val id: Long, val title: String, val selected: Boolean): Parcelable {
        override fun describeContents(): Int { return 0 }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeString(title)
            parcel.writeInt(if (selected) 1 else 0)
        }
        companion object {
            @JvmField val CREATOR: Parcelable.Creator<SeasonOption> = object : Parcelable.Creator<SeasonOption> {
                override fun createFromParcel(parcel: Parcel): SeasonOption = SeasonOption(parcel)
                override fun newArray(size: Int): Array<SeasonOption?> = arrayOfNulls(size)
            }
        }
        /**
         * Reads id, title and selected in the same order writeToParcel wrote them; selected is
         * stored as 1 or 0, so any non-zero int reads as true.
         */
        private constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            title = parcel.readString()!!,
            selected = parcel.readInt() != 0
        )
    }

    private var _binding: DialogSeasonChooserBinding? = null
    /**
     * Only valid between onCreateCardView and onDestroyView; reading it outside that window
     * throws.
     */
    private val binding: DialogSeasonChooserBinding
        get() = _binding!!

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        // Prefers an inflater built from the container's context so the card picks up that
        // context's theme, falling back to the supplied inflater when there is no container.
        val cardViewInflater = container?.context?.let { LayoutInflater.from(it) } ?: inflater
        _binding = DialogSeasonChooserBinding.inflate(cardViewInflater, container, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val optionsPagingAdapter = SeasonOptionsAdapter(::onSeasonOptionSelected)

        val headerAdapter = DelayedLoadStateAdapter(1000)
        val footerAdapter = DefaultLoadStateAdapter()
        optionsPagingAdapter.addLoadStateListener { loadStates ->
            headerAdapter.setLoadState(loadStates.refresh)
            footerAdapter.setLoadState(loadStates.append)
            // An append error only shows the toast and keeps the pages already shown, while a
            // refresh error also closes the sheet because nothing usable has loaded.
            if (loadStates.append is LoadState.Error || loadStates.refresh is LoadState.Error) {
                VHXApplication.showToast(R.string.general_content_load_title_error)
                if (loadStates.refresh is LoadState.Error) {
                    dismiss()
                }
            }
        }
        // The header reflects the refresh state above the seasons and the footer reflects the
        // append state below them.
        binding.list.adapter = ConcatAdapter(headerAdapter, optionsPagingAdapter, footerAdapter)

        val seriesId = requireArguments().getLong(CONTEXT_PARENT_ID)
        val contentType = ItemsPagingSourceFactory.ContentType.Collection(seriesId)
        val seasonPager = Pager(
            config = PagingConfig(pageSize = ItemsPagingSourceFactory.PAGE_SIZE, prefetchDistance = 10, enablePlaceholders = false),
            pagingSourceFactory = contentType.pagingSourceFactoryFor
        )
        // Cached in the fragment's scope rather than the view's, so collecting it again after the
        // view restarts reuses the pages already loaded instead of starting a new load.
        val seasonFlow = seasonPager.flow.cachedIn(lifecycleScope)

        // The season options are the same seasons, except titles default to empty and the
        // selected one is flagged so the UI can apply styling.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts from the cached flow
            // when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Falls back to -1 when the key was never set, so no season is flagged unless one
                // has id -1.
                val selectedSeasonId = requireArguments().getLong(SELECTED_SEASON_ID)
                val seasonOptionsFlow = seasonFlow.map { data ->
                    data.map { item ->
                        SeasonOption(
                            id = item.id,
                            title = item.title ?: "",
                            selected = (item.id == selectedSeasonId)
                        )
                    }
                }
                // collectLatest cancels the previous submitData when a newer PagingData arrives.
                seasonOptionsFlow.collectLatest(optionsPagingAdapter::submitData)
            }
        }
    }

    private fun onSeasonOptionSelected(seasonOption: SeasonOption) {
        // The caller listens under SEASON_SELECTED_RESULT and reads the id under
        // SEASON_SELECTED_ID_KEY.
        setFragmentResult(SEASON_SELECTED_RESULT, bundleOf(
            SEASON_SELECTED_ID_KEY to seasonOption.id,
        ))
        dismiss()
    }

    companion object {
        const val SEASON_SELECTED_RESULT = "SeasonSelectionDialog.Result"
        const val SEASON_SELECTED_ID_KEY = "SeasonSelectionDialog.SeasonSelected.Id"

        private const val CONTEXT_PARENT_ID: String = "SeasonSelectionDialog.ContextParent.Id"
        private const val SELECTED_SEASON_ID: String = "SeasonSelectionDialog.SelectedSeason.Id"

        /**
         * The default selectedSeasonId of -1 means no season is flagged as selected, unless a
         * season's id is -1.
         */
        fun from(seriesId: Long, selectedSeasonId: Long = -1): SeasonSelectionDialog {
            return SeasonSelectionDialog().apply {
                arguments = Bundle().apply {
                    putLong(CONTEXT_PARENT_ID, seriesId)
                    putLong(SELECTED_SEASON_ID, selectedSeasonId)
                }
            }
        }
    }
}

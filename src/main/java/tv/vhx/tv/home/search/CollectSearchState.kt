/*
 * Collects the fragment model's search state and applies each emission in full to the row adapter,
 * empty message, search bar, loading spinner and error fragment.
 */
package tv.vhx.tv.home.search

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.leanback.widget.ArrayObjectAdapter
import tv.vhx.R
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.ListRowDiffCallback

// Renders every emitted search state; the state flow never completes.
internal suspend fun TvSearchFragment.collectSearchState(adapter: ArrayObjectAdapter) {
    model.searchState.collect { state ->
        adapter.setItems(state.listRows, ListRowDiffCallback)

        binding.emptyLayout.root.isGone = !state.showEmptyMessage

        binding.searchBar.setSearchQuery(state.query)

        binding.spinner.root.isVisible = state.showLoading

        // The search bar and the error fragment are never shown together: one is visible exactly
        // when the other is not.
        setSearchBarVisible(!state.showError)

        if (state.showError) {
            showErrorFragment(R.id.errorContainer) { model.retry() }
        } else {
            // Runs on every non-error state, so an error fragment left by an earlier emission is
            // cleared.
            removeErrorFragment(null)
        }
    }
}

package tv.vhx.tv.home.search.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import tv.vhx.R

/**
 * Root of the search page. When focus comes back into the page it goes to the search bar or to the
 * results, whichever held it last ([setFocusSearchBar]).
 */
class TvSearchFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var focusSearchBar = true

    fun setFocusSearchBar(focusSearchBar: Boolean) {
        this.focusSearchBar = focusSearchBar
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val target = if (focusSearchBar) findViewById(R.id.searchBar) else findViewById<android.view.View>(R.id.resultsContainer)
        return target?.requestFocus(direction, previouslyFocusedRect) == true ||
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}

/*
 * Builds one plain view per holder and never binds data, since the divider row has nothing to
 * show.
 */
package tv.vhx.tv.home

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter

/**
 * Draws [SettingsDividerRow] in the sidebar: a thin, not focusable line.
 */
class SettingsDividerPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val density = parent.resources.displayMetrics.density
        val line = View(parent.context).apply {
            // The height is one pixel per density unit, truncated and at least 1: density 1.5
            // gives 1 px, and 0.75 gives 0, raised to 1.
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, density.toInt().coerceAtLeast(1)).apply {
                // 12 dp above and below, truncated to pixels.
                setMargins(0, (12 * density).toInt(), 0, (12 * density).toInt())
            }
            setBackgroundColor(0x33FFFFFF)
            isFocusable = false
        }
        return ViewHolder(line)
    }

    /**
     * Nothing to bind or release; the view is the same for every divider.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) = Unit

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}

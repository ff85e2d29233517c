/*
 * Supplies header or footer rows for Paging lists: a spinner row shown only while loading, plus a
 * variant that delays the spinner. setLoadState lets callers set a load state by hand, and
 * LoadStateAdapter then adds, removes or rebinds the row to match.
 */
package tv.vhx.util.adapters.pagination

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView

/** Holds one centred spinner, as a list row. */
class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Converts 16dp to pixels. At density 2.0 this gives 32px of padding on each side.
         */
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
)

/** Shows a spinner row while its load state is Loading. */
open class DefaultLoadStateAdapter : LoadStateAdapter<LoadingViewHolder>() {

    // Error and NotLoading states show no row, so a failed load leaves the list without a spinner
    // or retry row.
    override fun displayLoadStateAsItem(loadState: LoadState): Boolean = loadState is LoadState.Loading

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) = LoadingViewHolder(parent)

    override fun onBindViewHolder(holder: LoadingViewHolder, loadState: LoadState) {}

    // Java callers see this as updateLoadState, because setLoadState would clash with the setter
    // of the inherited loadState property.
    @JvmName("updateLoadState")
    fun setLoadState(loadState: LoadState) {
        this.loadState = loadState
    }
}

/** Like [DefaultLoadStateAdapter], but the spinner appears only after [delayMillis] of loading. */
class DelayedLoadStateAdapter(private val delayMillis: Long) : DefaultLoadStateAdapter() {

    override fun onBindViewHolder(holder: LoadingViewHolder, loadState: LoadState) {
        val view = holder.itemView
        // Each bind hides the row and shows it after the delay. For example, with delayMillis 500,
        // a load that ends within 500ms removes the row before it ever appears.
        view.visibility = View.INVISIBLE
        view.postDelayed({ view.visibility = View.VISIBLE }, delayMillis)
    }
}

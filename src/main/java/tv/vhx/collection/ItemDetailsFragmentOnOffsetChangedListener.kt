/*
 * Adapts app bar scroll events to ItemDetailsFragment.handleOffsetChanged. The minimum height,
 * fragment, shadow view, image, color value and text view are fixed at construction and passed on
 * unchanged with each event, followed by the bar that moved and its current vertical offset.
 */
package tv.vhx.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout

class ItemDetailsFragmentOnOffsetChangedListener(
    private val minHeight: Float,
    private val layout: AppBarLayout,
    private val fragment: ItemDetailsFragment<*>,
    private val dropShadowView: View,
    private val imageView: ImageView,
    private val fullColored: Int,
    private val textView: TextView,
) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Both the captured layout and the callback's appBarLayout are forwarded, as separate
        // arguments.
        ItemDetailsFragment.handleOffsetChanged(
            minHeight,
            layout,
            fragment,
            dropShadowView,
            imageView,
            fullColored,
            textView,
            appBarLayout,
            verticalOffset,
        )
    }
}

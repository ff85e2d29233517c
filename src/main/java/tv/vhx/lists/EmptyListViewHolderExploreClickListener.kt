/*
 * Handles the explore button: it forwards each click to the holder's action listener, and on
 * mobile it briefly blocks further clicks on clickedView.
 */
package tv.vhx.lists

import android.view.View
import tv.vhx.util.Device

internal class EmptyListViewHolderExploreClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val holder: EmptyListViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // prevent double-clicking the button on mobile devices
        if (Device.isMobile()) {
            clickedView.isClickable = false
            // After delayMillis, the posted reset runs on the view's message queue and makes
            // clickedView clickable again.
            clickedView.postDelayed(
                EmptyListViewHolderExploreClickReset(
                    clickedView
                ), delayMillis
            )
        }
        holder.actionListener.onExploreButtonPressed()
    }
}

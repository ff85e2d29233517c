/*
 * Handles the alternate sign-up button: it forwards each click to onSignUpButtonPressed, and on
 * mobile it blocks repeat clicks on clickedView for delayMillis.
 */
package tv.vhx.lists

import android.view.View
import tv.vhx.util.Device

internal class EmptyListViewHolderSignUpAltClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val holder: EmptyListViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // prevent double-clicking the button on mobile devices
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(
                EmptyListViewHolderSignUpAltClickReset(
                    clickedView
                ), delayMillis
            )
        }
        // This call happens on every device; only the clickable toggle depends on
        // Device.isMobile().
        holder.actionListener.onSignUpButtonPressed()
    }
}

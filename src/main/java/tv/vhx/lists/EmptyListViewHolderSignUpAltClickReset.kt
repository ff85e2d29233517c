/*
 * Runs as a delayed task that makes a blocked view clickable again.
 */
package tv.vhx.lists

import android.view.View

internal class EmptyListViewHolderSignUpAltClickReset(
    private val clickedView: View
) : Runnable {
    override fun run() {
        clickedView.isClickable = true
    }
}

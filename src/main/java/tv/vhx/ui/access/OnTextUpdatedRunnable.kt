/*
 * Wraps a callback as a Runnable so it can serve as an animation end action.
 */
package tv.vhx.ui.access

import android.view.View

class OnTextUpdatedRunnable(val fadedView: View, val onTextUpdated: () -> Unit) : Runnable {

    override fun run() {
        onTextUpdated()
    }

}

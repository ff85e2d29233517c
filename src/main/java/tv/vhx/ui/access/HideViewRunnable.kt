/*
 * Runnable that makes the given view invisible, so the view keeps its layout space.
 */
package tv.vhx.ui.access

import android.view.View

class HideViewRunnable(@JvmField val fadedView: View) : Runnable {
    override fun run() { fadedView.visibility = View.INVISIBLE }
}

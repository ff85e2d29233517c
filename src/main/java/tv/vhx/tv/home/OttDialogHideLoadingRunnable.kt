/*
 * Hides the given view as GONE, which also frees its layout space.
 */
package tv.vhx.tv.home

import android.view.View

class OttDialogHideLoadingRunnable(private val view: View) : Runnable {

    override fun run() {
        view.visibility = View.GONE
    }
}

package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onClickAction1.
 */
class OttDialogClickListener1(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onClickAction1(view)
}

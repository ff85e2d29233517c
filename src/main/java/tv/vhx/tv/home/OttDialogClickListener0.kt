package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onClickAction0.
 */
class OttDialogClickListener0(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onClickAction0(view)
}

package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onClickAction2.
 */
class OttDialogClickListener2(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onClickAction2(view)
}

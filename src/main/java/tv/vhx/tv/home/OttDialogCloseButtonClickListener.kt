package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onCloseButtonClick.
 */
class OttDialogCloseButtonClickListener(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onCloseButtonClick(view)
}

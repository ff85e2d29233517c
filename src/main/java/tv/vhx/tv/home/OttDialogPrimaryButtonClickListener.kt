package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onPrimaryButtonClick.
 */
class OttDialogPrimaryButtonClickListener(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onPrimaryButtonClick(view)
}

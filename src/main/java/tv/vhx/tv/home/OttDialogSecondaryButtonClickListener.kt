package tv.vhx.tv.home

import android.view.View

/**
 * Forwards every click, with the clicked view, to dialog.onSecondaryButtonClick.
 */
class OttDialogSecondaryButtonClickListener(private val dialog: OttDialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.onSecondaryButtonClick(view)
}

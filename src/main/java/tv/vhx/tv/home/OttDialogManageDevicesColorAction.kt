/*
 * Paints the dialog's primary button and progress bar with the brand focus color, resolved from
 * the passed view's context. A null button or progress bar is skipped.
 */
package tv.vhx.tv.home

import android.view.View
import androidx.core.content.ContextCompat
import tv.vhx.util.Branded

internal class OttDialogManageDevicesColorAction(
    private val dialog: OttDialog
) : (View) -> Unit {

    override fun invoke(view: View) {
        val mainBGColor = ContextCompat.getColor(
            view.context,
            Branded.focusColor
        )
        dialog.primaryButton?.setBackgroundColor(mainBGColor)
        dialog.progressBar?.setBackgroundColor(mainBGColor)
    }
}

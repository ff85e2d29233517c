package tv.vhx.tv.home

import android.view.View
import androidx.core.content.ContextCompat
import tv.vhx.util.Branded

internal class OttDialogManageDevicesColorAction(
    private val thisApply: OttDialog
) : (View) -> Unit {

    override fun invoke(it: View) {
        // Branded.focusColor is a color resource id, resolved here to a color int.
        val mainBGColor = ContextCompat.getColor(
            it.context,
            Branded.focusColor
        )
        // Either view may be null and is then skipped.
        thisApply.primaryButton?.setBackgroundColor(mainBGColor)
        thisApply.progressBar?.setBackgroundColor(mainBGColor)
    }
}

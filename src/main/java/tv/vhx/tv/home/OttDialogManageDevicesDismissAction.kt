package tv.vhx.tv.home

import android.content.DialogInterface

internal class OttDialogManageDevicesDismissAction(
    private val thisApply: OttDialog
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        // Dismissing reports the same event as the cancel action.
        OttDialog.sendConcurrentViewAction(thisApply,"manage_devices_cancel")
    }
}

/*
 * On dismissal, sends MANAGE_DEVICES_CANCEL, the same action the cancel handler sends. The
 * DialogInterface argument is not read.
 */
package tv.vhx.tv.home

import android.content.DialogInterface

internal class OttDialogManageDevicesDismissAction(
    private val dialog: OttDialog
) : (DialogInterface) -> Unit {

    override fun invoke(dialogInterface: DialogInterface) {
        OttDialog.sendConcurrentViewAction(dialog, OttDialog.MANAGE_DEVICES_CANCEL)
    }
}

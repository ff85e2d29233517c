/*
 * Sends MANAGE_DEVICES_CANCEL for the wrapped dialog through OttDialog.sendConcurrentViewAction
 * when invoked.
 */
package tv.vhx.tv.home

internal class OttDialogManageDevicesCancelAction(
    private val dialog: OttDialog
) : () -> Unit {

    override fun invoke() {
        OttDialog.sendConcurrentViewAction(dialog, OttDialog.MANAGE_DEVICES_CANCEL)
    }
}

/*
 * Sends ACTION_MANAGE_DEVICES for the wrapped dialog through OttDialog.sendConcurrentViewAction
 * when invoked.
 */
package tv.vhx.tv.home

internal class OttDialogConcurrentManageDevicesAction(
    private val dialog: OttDialog
) : () -> Unit {

    override fun invoke() {
        OttDialog.sendConcurrentViewAction(dialog, OttDialog.ACTION_MANAGE_DEVICES)
    }
}

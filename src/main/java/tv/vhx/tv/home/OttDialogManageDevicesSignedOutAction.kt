/*
 * Sends MANAGE_DEVICES_SIGN_OUT for the wrapped dialog, then shows the dialog's loading state.
 */
package tv.vhx.tv.home

internal class OttDialogManageDevicesSignedOutAction(
    private val dialog: OttDialog
) : () -> Unit {

    override fun invoke() {
        OttDialog.sendConcurrentViewAction(dialog, OttDialog.MANAGE_DEVICES_SIGN_OUT)

        dialog.showLoading()
    }

}

package tv.vhx.tv.home

internal class OttDialogManageDevicesSignedOutAction(
    private val thisApply: OttDialog
) : () -> Unit {

    override fun invoke() {
        OttDialog.sendConcurrentViewAction(thisApply,"manage_devices_signed_out")

        // The signed-out event is sent first, then loading is shown.
        thisApply.showLoading()
    }

}

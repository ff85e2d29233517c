package tv.vhx.tv.home

internal class OttDialogManageDevicesCancelAction(
    private val thisApply: OttDialog
) : () -> Unit {

    override fun invoke() {
        // Sends the same event name as the dismiss action.
        OttDialog.sendConcurrentViewAction(thisApply,"manage_devices_cancel")
    }
}

package tv.vhx.tv.home

internal class OttDialogConcurrentManageDevicesAction(
    private val thisApply: OttDialog
) : () -> Unit {

    /**
     * Reports the manage-devices action for this dialog through sendConcurrentViewAction.
     */
    override fun invoke() {
        OttDialog.sendConcurrentViewAction(thisApply,"action_manage_devices")
    }
}

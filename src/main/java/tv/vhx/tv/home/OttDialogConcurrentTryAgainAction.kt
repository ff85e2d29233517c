package tv.vhx.tv.home

internal class OttDialogConcurrentTryAgainAction(
    private val thisApply: OttDialog
) : () -> Unit {
    /**
     * Reports the try-again action for this dialog through sendConcurrentViewAction.
     */
    override fun invoke() {
        OttDialog.sendConcurrentViewAction(thisApply, "action_try_again")
    }
}

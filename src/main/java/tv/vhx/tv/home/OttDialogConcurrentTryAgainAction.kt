/*
 * Sends ACTION_TRY_AGAIN for the wrapped dialog through OttDialog.sendConcurrentViewAction when
 * invoked.
 */
package tv.vhx.tv.home

internal class OttDialogConcurrentTryAgainAction(
    private val dialog: OttDialog
) : () -> Unit {
    override fun invoke() {
        OttDialog.sendConcurrentViewAction(dialog, OttDialog.ACTION_TRY_AGAIN)
    }
}

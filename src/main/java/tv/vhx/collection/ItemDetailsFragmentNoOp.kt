/*
 * Provides a shared zero-argument callback whose invocation does nothing.
 */
package tv.vhx.collection

internal object ItemDetailsFragmentNoOp : () -> Unit {
    override fun invoke() {}
}

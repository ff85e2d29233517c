/*
 * Provides a shared error handler that accepts any Throwable and does nothing with it.
 */
package tv.vhx.collection

internal object ItemDetailsFragmentIgnoreError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {}
}

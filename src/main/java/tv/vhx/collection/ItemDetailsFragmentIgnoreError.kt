package tv.vhx.collection

/**
 * Discards the throwable, so errors reaching this callback cause no reaction.
 */
internal object ItemDetailsFragmentOnListItemAction1 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}

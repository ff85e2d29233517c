package tv.vhx.collection

/**
 * Does nothing, for callers that need a function but no action.
 */
internal object ItemDetailsFragmentOnViewCreated11 : () -> Unit {
    override fun invoke() {}
}

/*
 * Closes the fragment by popping its parent's back stack up to and including the entry named by
 * its tag.
 */
package tv.vhx.collection

import androidx.fragment.app.FragmentManager

internal class ItemDetailsFragmentShowErrorMessage(private val fragment: ItemDetailsFragment<*>) : () -> Unit {
    override fun invoke() {
        fragment.parentFragmentManager.popBackStack(fragment.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

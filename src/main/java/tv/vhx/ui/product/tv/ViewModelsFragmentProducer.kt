/*
 * Returns the same captured fragment on every call.
 */
package tv.vhx.ui.product.tv

import androidx.fragment.app.Fragment

internal class ViewModelsFragmentProducer(
    private val fragment: Fragment
) : () -> Fragment {

    override operator fun invoke(): Fragment = fragment

}

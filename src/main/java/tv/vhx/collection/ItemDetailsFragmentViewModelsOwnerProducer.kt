/*
 * Supplies the given fragment itself as the ViewModel owner on every call.
 */
package tv.vhx.collection

import androidx.fragment.app.Fragment

class ItemDetailsFragmentViewModelsOwnerProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return this.fragment
    }
}

/*
 * Returns the ViewModelStore of the produced owner. An owner that is not a ViewModelStoreOwner
 * makes the cast throw ClassCastException.
 */
package tv.vhx.collection

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ItemDetailsFragmentViewModelsStoreProducer(private val ownerProducer: () -> Any) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return (this.ownerProducer() as ViewModelStoreOwner).viewModelStore
    }
}

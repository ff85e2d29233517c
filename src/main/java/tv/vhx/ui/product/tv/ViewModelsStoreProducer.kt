/*
 * Returns the ViewModelStore of whatever ownerProducer yields; an owner that is not a
 * ViewModelStoreOwner throws ClassCastException.
 */
package tv.vhx.ui.product.tv

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelsStoreProducer(
    private val ownerProducer: () -> Any
) : () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore {
        return (ownerProducer() as ViewModelStoreOwner).viewModelStore
    }
}

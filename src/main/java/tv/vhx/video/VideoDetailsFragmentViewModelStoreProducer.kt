/*
 * Gives the view model store of whatever object the owner producer yields on each call.
 */
package tv.vhx.video

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the [ViewModelStore] of the produced owner.
 */
class VideoDetailsFragmentViewModelStoreProducer(private val ownerProducer: () -> Any) : () -> ViewModelStore {
    /**
     * The hard cast throws ClassCastException when the produced object is not a
     * ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStore =
        (ownerProducer() as ViewModelStoreOwner).viewModelStore
}

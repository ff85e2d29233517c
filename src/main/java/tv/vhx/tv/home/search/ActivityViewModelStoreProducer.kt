/*
 * Returns the host activity's ViewModelStore on each call, keeping view models scoped to the
 * activity.
 */
package tv.vhx.tv.home.search

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}

/*
 * Returns the host activity's default ViewModel factory on each call, for creating activity-scoped
 * view models.
 */
package tv.vhx.tv.home.search

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}

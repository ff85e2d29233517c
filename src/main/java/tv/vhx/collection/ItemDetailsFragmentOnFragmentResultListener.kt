/*
 * Relays fragment results to ItemDetailsFragment.handleFragmentResult, adding the fragment
 * captured at construction so the shared handler knows which instance to act on.
 */
package tv.vhx.collection

import android.os.Bundle

import androidx.fragment.app.FragmentResultListener

class ItemDetailsFragmentOnFragmentResultListener(
    private val fragment: ItemDetailsFragment<*>
) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        ItemDetailsFragment.handleFragmentResult(fragment, requestKey, result)
    }
}

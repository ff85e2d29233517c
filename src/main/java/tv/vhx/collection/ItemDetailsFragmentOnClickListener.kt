/*
 * Routes view clicks to ItemDetailsFragment.handleClick, together with the fragment this listener
 * was built for.
 */
package tv.vhx.collection

import android.view.View

class ItemDetailsFragmentOnClickListener(private val fragment: ItemDetailsFragment<*>) : View.OnClickListener {
    override fun onClick(v: View) = ItemDetailsFragment.handleClick(fragment, v)
}

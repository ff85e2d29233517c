/*
 * Routes toolbar menu clicks to ItemDetailsFragment.handleMenuItemClick. Per the Toolbar contract,
 * the returned Boolean tells whether the click was consumed.
 */
package tv.vhx.collection

import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

class ItemDetailsFragmentOnMenuItemClickListener(private val fragment: ItemDetailsFragment<*>) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean = ItemDetailsFragment.handleMenuItemClick(fragment, item)
}

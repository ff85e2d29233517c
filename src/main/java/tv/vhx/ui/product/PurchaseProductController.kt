/*
 * Connects a TV purchase screen to ProductPurchaseViewModel. Each state is split into the main
 * offer plus a toggle, which go to purchaseDetailsAdapter, and the remaining offers, which go to
 * moreOptionsObjectAdapter. Events become a result, a toast or navigation to sign-in. Buy presses
 * from either adapter go through purchase, and toggle presses go through onMoreOptions, which
 * switches panels and moves focus; both need the provider to be a Fragment with a view or
 * activity. Nothing is shown until observeAdapterOnScope is called, and updates stop when that
 * scope ends.
 */
package tv.vhx.ui.product

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/**
 * Drives a TV purchase screen ([Provider]): fills its adapters from the offers of
 * [Provider.productPurchaseViewModel], buys the chosen product and reports the outcome with
 * [Provider.onResult] ([RESULT_PURCHASED], with the [PRODUCT_ID]).
 */
class PurchaseProductController(private val provider: Provider) {

    /**
     * If the implementation is not a Fragment, buy presses are ignored, focus is not moved, and
     * Purchased does not close the screen.
     */
    interface Provider {
        val billingViewModel: BillingViewModel
        val productPurchaseViewModel: ProductPurchaseViewModel
        fun onResult(key: String, bundle: Bundle)
        fun showMoreOptions()
        fun showTitle(show: Boolean)
    }

    /** The adapters of the screen: details (title area) and the grid of other offers. */
    class TvAdapter(onBuy: (OTTProduct) -> Unit, onMoreOptions: (PurchaseDialogSection.MoreOptionsHeader.State) -> Unit) {

        /**
         * ClassPresenterSelector picks the presenter by the item's class, Details or
         * MoreOptionsHeader.
         */
        val purchaseDetailsAdapter = PurchaseDetailsAdapter(onBuy, onMoreOptions)

        /**
         * A single presenter draws every card in the grid.
         */
        val moreOptionsObjectAdapter = MoreOptionsAdapter(OptionPresenter(onBuy))
    }

    /** The main offer and, when there are other offers, the "more options" toggle. */
    class PurchaseDetailsAdapter(
        onBuy: (OTTProduct) -> Unit,
        onMoreOptions: (PurchaseDialogSection.MoreOptionsHeader.State) -> Unit
    ) : ArrayObjectAdapter(
        ClassPresenterSelector()
            .addClassPresenter(PurchaseDialogSection.Details::class.java, DetailsPresenter(onBuy))
            .addClassPresenter(PurchaseDialogSection.MoreOptionsHeader::class.java, MoreOptionsHeaderPresenter(onMoreOptions))
    ) {
        fun changeMoreOptionsButtonState(state: PurchaseDialogSection.MoreOptionsHeader.State) {
            // Only the first header is replaced. A fresh instance is needed because the presenter
            // reads the state only when binding. If there is no header, which happens with a
            // single offer, nothing changes.
            val index = unmodifiableList<Any>().indexOfFirst { it is PurchaseDialogSection.MoreOptionsHeader }
            if (index >= 0) replace(index, PurchaseDialogSection.MoreOptionsHeader(state))
        }
    }

    /** The other offers, as grid cards. */
    class MoreOptionsAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {
        /**
         * A read-only list of the grid's current items.
         */
        val items: List<Any> get() = unmodifiableList()
    }

    /**
     * The callbacks are bound to this controller, so both adapters reach purchase and
     * onMoreOptions.
     */
    val tvAdapter = TvAdapter(::purchase, ::onMoreOptions)

    private val fragment: Fragment? get() = provider as? Fragment

    /** Keeps the adapters in step with the offers and handles purchase outcomes, while [scope] lives. */
    fun observeAdapterOnScope(scope: CoroutineScope) {
        val model = provider.productPurchaseViewModel
        scope.launch {
            // Each state replaces both adapters' contents completely, with no diff, so every row
            // is rebound and the toggle goes back to MORE_OPTIONS.
            model.state.collect { state ->
                val main = state.offers.firstOrNull()
                // For example, offers [A, B, C] give Details(A) plus the toggle, and B and C in
                // the grid. [A] gives Details(A) alone. An empty list leaves both adapters empty.
                val others = state.offers.drop(1)
                tvAdapter.purchaseDetailsAdapter.setItems(
                    listOfNotNull(
                        main?.let { PurchaseDialogSection.Details(it, state.isPurchasing) },
                        PurchaseDialogSection.MoreOptionsHeader(PurchaseDialogSection.MoreOptionsHeader.State.MORE_OPTIONS)
                            .takeIf { others.isNotEmpty() }
                    ), null
                )
                tvAdapter.moreOptionsObjectAdapter.setItems(others.map { PurchaseDialogSection.Option(it) }, null)
            }
        }
        scope.launch {
            model.events.collect { event ->
                when (event) {
                    is ProductPurchaseViewModel.Event.Purchased -> {
                        // The result is delivered first, then the back press closes the screen.
                        provider.onResult(RESULT_PURCHASED, bundleOf(PRODUCT_ID to event.productId))
                        fragment?.activity?.onBackPressed()
                    }
                    is ProductPurchaseViewModel.Event.Failed -> VHXApplication.showToast(R.string.tv_purchase_failed_text)
                    ProductPurchaseViewModel.Event.StoreUnavailable -> VHXApplication.showToast(R.string.tv_purchase_store_unavailable_text)
                    ProductPurchaseViewModel.Event.SignInRequired ->
                        (fragment?.activity as? NavigationController)?.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN))
                }
            }
        }
    }

    private fun purchase(product: OTTProduct) {
        // Without an attached activity the store flow cannot start, so the press is ignored.
        val activity = fragment?.activity ?: return
        provider.productPurchaseViewModel.purchase(activity, product)
    }

    private fun onMoreOptions(state: PurchaseDialogSection.MoreOptionsHeader.State) {
        // MORE_OPTIONS opens the grid and focuses its dock. BACK, pressed from the grid, shows the
        // title again and returns focus to the Buy button.
        if (state == PurchaseDialogSection.MoreOptionsHeader.State.MORE_OPTIONS) {
            provider.showMoreOptions()
            fragment?.view?.findViewById<android.view.View>(R.id.browse_grid_dock)?.requestFocus()
        } else {
            provider.showTitle(true)
            fragment?.view?.findViewById<android.view.View>(R.id.buy_button)?.requestFocus()
        }
    }

    private class DetailsPresenter(private val onBuy: (OTTProduct) -> Unit) : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val context = parent.context
            // The ids let onBindViewHolder find these views again within the root.
            val title = TextView(context).apply { id = R.id.purchase_title; textSize = 28f }
            val description = TextView(context).apply { id = R.id.purchase_description; textSize = 16f; maxLines = 4 }
            val buy = Button(context).apply { id = R.id.buy_button; isFocusable = true }
            // The rent button starts hidden, and each bind decides whether it shows.
            val rent = Button(context).apply { id = R.id.rent_button; isFocusable = true; visibility = android.view.View.GONE }
            val buttons = LinearLayout(context).apply { addView(buy); addView(rent) }
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(title); addView(description); addView(buttons)
            }
            return ViewHolder(root)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val details = item as PurchaseDialogSection.Details
            val view = viewHolder.view
            val product = details.offer.product
            view.findViewById<TextView>(R.id.purchase_title).text = product.title
            view.findViewById<TextView>(R.id.purchase_description).text = product.description
            view.findViewById<Button>(R.id.buy_button).apply {
                text = buyText(view.context, details.offer)
                // Disabled once the product is owned or while any purchase is running, so a second
                // purchase can't be started from here.
                isEnabled = !details.offer.isUnlocked && !details.isPurchasing
                setOnClickListener { onBuy(product) }
            }
            view.findViewById<Button>(R.id.rent_button).apply {
                // Shown only when the product has a rentPrice and the offer is not yet owned.
                visibility = if (product.rentPrice != null && !details.offer.isUnlocked) android.view.View.VISIBLE else android.view.View.GONE
                text = product.rentPrice?.let { context.getString(R.string.tv_purchase_rent_price, it) }
                isEnabled = !details.isPurchasing
                // The rent press calls the same onBuy with the same product as the Buy button.
                setOnClickListener { onBuy(product) }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    private class MoreOptionsHeaderPresenter(
        private val onClick: (PurchaseDialogSection.MoreOptionsHeader.State) -> Unit
    ) : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(Button(parent.context).apply { isFocusable = true })

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            // Each bind captures the state shown, so a press reports that state to onMoreOptions.
            val state = (item as PurchaseDialogSection.MoreOptionsHeader).state
            (viewHolder.view as Button).apply {
                setText(if (state == PurchaseDialogSection.MoreOptionsHeader.State.MORE_OPTIONS) R.string.tv_purchase_more_options else R.string.tv_purchase_back)
                setOnClickListener { onClick(state) }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    private class OptionPresenter(private val onBuy: (OTTProduct) -> Unit) : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val density = parent.resources.displayMetrics.density
            return ViewHolder(ImageCardView(parent.context).apply {
                isFocusable = true
                // 240 by 135 dp, a 16:9 image, converted to pixels with the screen density.
                setMainImageDimensions((240 * density).toInt(), (135 * density).toInt())
            })
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val offer = (item as PurchaseDialogSection.Option).offer
            (viewHolder.view as ImageCardView).apply {
                titleText = offer.product.title
                contentText = buyText(context, offer)
                // The source is null when the product has no 16:9 thumbnail.
                mainImageView.loadImage(offer.product.thumbnails?.aspectRatio16by9?.source)
                // Owned offers ignore presses, while other offers start a purchase.
                setOnClickListener { if (!offer.isUnlocked) onBuy(offer.product) }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        /**
         * The result key passed to Provider.onResult after a successful purchase.
         */
        const val RESULT_PURCHASED = "PurchaseProductController.purchased"
        /**
         * The bundle key holding the purchased product's id as a Long.
         */
        const val PRODUCT_ID = "PurchaseProductController.productId"

        /** Arguments holding, under [key], the ids of the products that sell the item. */
        fun createBundleFor(key: String, itemContext: ItemContext<*>): Bundle =
            bundleOf(key to AccessController.productIdsOf(itemContext.item).toLongArray())

        /**
         * Owned takes priority. Otherwise the store price is preferred over product.buyPrice: with
         * price null and buyPrice set, the buy-price label shows buyPrice, and with both null the
         * plain buy label is shown.
         */
        private fun buyText(context: android.content.Context, offer: ProductPurchaseViewModel.Offer): String = when {
            offer.isUnlocked -> context.getString(R.string.tv_purchase_owned)
            (offer.price ?: offer.product.buyPrice) != null -> context.getString(R.string.tv_purchase_buy_price, offer.price ?: offer.product.buyPrice)
            else -> context.getString(R.string.tv_purchase_buy)
        }
    }
}

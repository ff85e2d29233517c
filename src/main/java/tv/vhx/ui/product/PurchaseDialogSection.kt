package tv.vhx.ui.product

/**
 * The parts of the purchase screen: the main offer with its Buy button, the "more options" toggle,
 * and each other offer.
 */
sealed class PurchaseDialogSection {

    data class Details(val offer: ProductPurchaseViewModel.Offer, val isPurchasing: Boolean) : PurchaseDialogSection()

    data class MoreOptionsHeader(val state: State) : PurchaseDialogSection() {
        /** MORE_OPTIONS: the offers grid is below; BACK: the user is in the grid. */
        enum class State { MORE_OPTIONS, BACK }
    }

    data class Option(val offer: ProductPurchaseViewModel.Offer) : PurchaseDialogSection()
}

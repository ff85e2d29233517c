package tv.vhx.billing

/** A product as the app store sells it: its store id (SKU) and localized price and texts. */
data class BillingProduct(
    val id: String,
    val price: String?,
    val title: String?,
    val description: String?
)

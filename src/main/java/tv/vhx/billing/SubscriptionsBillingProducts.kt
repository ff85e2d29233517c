package tv.vhx.billing

/** The app's subscriptions in the store; null where the store sells none. */
data class SubscriptionsBillingProducts(
    val monthly: BillingProduct?,
    val yearly: BillingProduct?
)

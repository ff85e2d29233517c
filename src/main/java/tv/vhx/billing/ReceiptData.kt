package tv.vhx.billing

/** A store receipt of one purchase, as sent to the server for verification. */
data class ReceiptData(
    val packageName: String,
    val billingSku: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    /** Only for subscriptions: whether it renews; null for other products. */
    val autoRenewing: Boolean?,
    val userId: String?,
    val marketplace: String?
)

package tv.vhx.billing

/** The outcome of a purchase, with the receipts it produced (empty when the store gave none). */
data class PurchaseResult(val type: Type, val receipts: List<ReceiptData>) {
    enum class Type { SUCCESS, FAILED }
}

// Stand-in for the Amazon Appstore SDK's model classes (com.amazon.device.iap.model): the served SDK's
// classes fail bytecode verification under Robolectric. Only the members AmazonBillingApi reads.
package com.amazon.device.iap.model

import java.util.Date
import java.util.UUID

class RequestId {
    private val id = UUID.randomUUID().toString()
    override fun toString() = id
}

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

enum class ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

/**
 * Holds only these five values, while the Appstore SDK's Product also carries a small icon URL,
 * which this stub does not have.
 */
class Product(val sku: String, val productType: ProductType, val price: String?, val title: String?, val description: String?)

class UserData(val userId: String, val marketplace: String)

class Receipt(val receiptId: String, val sku: String, val productType: ProductType, val purchaseDate: Date, val cancelDate: Date?) {
    val isCanceled: Boolean get() = cancelDate != null
}

class UserDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class ProductDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val productData: Map<String, Product>?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class PurchaseResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?, val receipt: Receipt?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }
}

class PurchaseUpdatesResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?, val receipts: List<Receipt>?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

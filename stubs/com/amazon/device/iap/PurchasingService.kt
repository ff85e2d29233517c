// Stand-in for the Amazon Appstore SDK's PurchasingService and PurchasingListener: the served SDK
// (com.amazon.device:amazon-appstore-sdk 3.0.3) fails bytecode verification under Robolectric (every
// class: "Expecting a stackmap frame"). There is no Appstore here, so every request is answered
// unpaid, on the main thread: user data, product data, purchase updates and purchases all FAILED.
// Only the members AmazonBillingApi calls; the model classes are in model/Models.kt.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse

interface PurchasingListener {
    fun onUserDataResponse(userDataResponse: UserDataResponse?)
    fun onProductDataResponse(productDataResponse: ProductDataResponse?)
    fun onPurchaseResponse(purchaseResponse: PurchaseResponse?)
    fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?)
}

object PurchasingService {

    /** The registered listener (tests answer through it as the store would). */
    var listener: PurchasingListener? = null
        private set

    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    @JvmStatic
    fun getUserData(): RequestId = answer { l, id -> l.onUserDataResponse(UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)) }

    @JvmStatic
    fun getProductData(skus: Set<String>): RequestId =
        answer { l, id -> l.onProductDataResponse(ProductDataResponse(id, ProductDataResponse.RequestStatus.FAILED, null)) }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean): RequestId =
        answer { l, id -> l.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, null)) }

    @JvmStatic
    fun purchase(sku: String): RequestId = answer { l, id -> l.onPurchaseResponse(PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, null)) }

    @JvmStatic
    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) = Unit

    private fun answer(block: (PurchasingListener, RequestId) -> Unit): RequestId = RequestId().also { id ->
        listener?.let { l -> Handler(Looper.getMainLooper()).post { block(l, id) } }
    }
}

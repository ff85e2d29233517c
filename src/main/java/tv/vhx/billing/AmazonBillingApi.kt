/*
 * Bridges the Amazon in-app purchasing SDK to the shared BillingApi contract. The constructor
 * registers this object as the SDK listener, so the request methods only start SDK calls and their
 * results arrive later in the matching on...Response callback. Product data for subscriptions and
 * in-apps comes back through one callback and is split by comparing each sku with the branded
 * subscription ids. Receipts are turned into ReceiptData and pushed to the inherited subjects and
 * live data, and in-app prices are kept in a companion cache for lookup by sku.
 */
package tv.vhx.billing

import android.app.Activity

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse

import java.util.Date

import tv.vhx.VHXApplication
import tv.vhx.util.Branded

class AmazonBillingApi : BillingApi(), PurchasingListener {

    init {
        PurchasingService.registerListener(VHXApplication.context, this)
        PurchasingService.getUserData() // Force a user data request to be made.
    }

    private fun Product.toBillingProduct(): BillingProduct {
        return BillingProduct(sku, price, title, description)
    }

    private fun Receipt.toReceiptData(userData: UserData): ReceiptData {
        // autoRenewing is only defined for subscriptions: an uncancelled subscription gives true,
        // a cancelled one false, and any other product type gives null.
        return ReceiptData(
            packageName = Branded.appId,
            billingSku = sku,
            purchaseTime = purchaseDate.time,
            purchaseToken = receiptId,
            autoRenewing = if (productType == ProductType.SUBSCRIPTION) !isCanceled else null,
            userId = userData.userId,
            marketplace = userData.marketplace
        )
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        val purchaseToken = receiptData.purchaseToken
        // The receipt id stored as purchaseToken is what identifies the receipt when reporting
        // fulfillment.
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED)
    }

    override fun buy(targetActivity: Activity, billingSku: String, productId: Long) {
        // The purchase call runs on a new thread; only an exception thrown by that call reaches
        // purchaseSubject here, while the purchase outcome comes through onPurchaseResponse.
        Thread {
            try {
                PurchasingService.purchase(billingSku)
            }
            catch (e: Exception) {
                purchaseSubject.onError(e)
            }
        }.start()
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
        val nextInApps = mutableSetOf<BillingProduct>()
        var nextMonthlySubscription: BillingProduct? = null
        var nextYearlySubscription: BillingProduct? = null
        val productData = productDataResponse?.productData

        if (productDataResponse == null || productData == null) {
            nextYearlySubscription = null
        }
        else {
            productData.values
                .asSequence()
                .map { it.toBillingProduct() }
                .forEach { billingProduct ->
                    when (billingProduct.id) {
                        Branded.monthlySubscriptionId -> nextMonthlySubscription = billingProduct
                        Branded.yearlySubscriptionId -> nextYearlySubscription = billingProduct
                        else -> nextInApps.add(billingProduct)
                    }
                }
        }

        // Subscription live data is left untouched when a response holds only in-apps, so an
        // in-app request does not clear subscriptions that are already known.
        if (nextMonthlySubscription != null || nextYearlySubscription != null) {
            subscriptionsLiveData.postValue(
                SubscriptionsBillingProducts(nextMonthlySubscription, nextYearlySubscription)
            )
        }

        // Add to the in-memory cache and dispatch the in-apps to the subject.
        inAppsCache.addAll(nextInApps)
        // An empty set is still emitted when the response or its product data is null, so
        // subscribers always get a value.
        inAppsSubject.onNext(nextInApps)
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
        val userData = purchaseResponse?.userData
        val receipt = purchaseResponse?.receipt
        // In case no receipt is present, we fallback to requestStatus to know if it was successful or not.
        val receiptData = if (userData != null && receipt != null) receipt.toReceiptData(userData) else null
        val requestStatus = purchaseResponse?.requestStatus
        // A receipt counts as success whatever the status; without one, ALREADY_PURCHASED also
        // counts, so it yields SUCCESS with an empty receipt list.
        val isSuccessful =
            receiptData != null || (requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)

        val resultType = if (isSuccessful) PurchaseResult.Type.SUCCESS else PurchaseResult.Type.FAILED
        purchaseSubject.onNext(PurchaseResult(resultType, listOfNotNull(receiptData)))
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {
        // With no user data, none of the subjects receives an event for this response.
        val userData = purchaseUpdatesResponse?.userData ?: return // Bail early if no user data is available.

        var nextSubscriptions =
            purchaseUpdatesResponse?.receipts
                ?.filter { it.productType == ProductType.SUBSCRIPTION }
                ?.filter { it.cancelDate == null || it.cancelDate.before(Date()) == false }
                ?.sortedByDescending { it.purchaseDate }
                ?.map { it.toReceiptData(userData) }
        // userData being present means the response exists, so this is only null when its receipt
        // list is null.
        if (nextSubscriptions == null) {
            subscriptionPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            subscriptionPurchasesSubject.onNext(nextSubscriptions)
        }

        var nextInAppPurchases =
            purchaseUpdatesResponse?.receipts
                ?.filter { it.productType == ProductType.CONSUMABLE }
                ?.sortedByDescending { it.purchaseDate }
                ?.map { it.toReceiptData(userData) }
        if (nextInAppPurchases == null) {
            inAppPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            inAppPurchasesSubject.onNext(nextInAppPurchases)
        }
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse?) { }

    override fun requestInApps(inAppIds: List<String>) {

        if (inAppIds.isEmpty()) {
            inAppsSubject.onNext(emptySet())
            return
        }

        // The set removes duplicate ids; results come back through onProductDataResponse.
        PurchasingService.getProductData(inAppIds.toSet())
    }

    override fun requestPurchases() {
        // Passing true asks the SDK for the full purchase history, not only changes since the last
        // request.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun requestSubscriptions() {
        if (Branded.subscriptionIds.isEmpty()) { return }
        PurchasingService.getProductData(Branded.subscriptionIds)
    }

    companion object {
        /**
         * The cache is shared by every instance and only grows; priceFor returns the first entry
         * with a matching id, or null when that sku has not been loaded.
         */
        private val inAppsCache = mutableListOf<BillingProduct>()

        fun priceFor(inAppSku: String): String? {
            return inAppsCache.firstOrNull { it.id == inAppSku }?.price
        }
    }
}

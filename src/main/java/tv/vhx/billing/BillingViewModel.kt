package tv.vhx.billing

import android.app.Activity
import io.reactivex.Observable
import tv.vhx.api.analytics.AnalyticsClient

/**
 * The app's billing, shared by the purchase screens: asks the app store (Amazon Appstore) for
 * prices and purchases. Where the store can't be reached, nothing can be bought.
 */
object BillingViewModel {

    private val billingApi: BillingApi? by lazy {
        try {
            AmazonBillingApi()
        } catch (e: Throwable) {
            AnalyticsClient.logException(e)
            null
        }
    }

    /** Whether an app store is there to buy from. */
    val isAvailable: Boolean get() = billingApi != null

    /** The in-app products answering [requestInApps]. */
    val inApps: Observable<Set<BillingProduct>> get() = billingApi?.inAppsSubject ?: Observable.never()

    /** The outcome of each [buy]. */
    val purchaseResults: Observable<PurchaseResult> get() = billingApi?.purchaseSubject ?: Observable.never()

    fun requestInApps(skus: List<String>) {
        billingApi?.requestInApps(skus)
    }

    /** The store's price of [sku], once the store has told it. */
    fun priceFor(sku: String): String? = AmazonBillingApi.priceFor(sku)

    /** Starts buying [sku] for [productId]; false when there is no store. */
    fun buy(activity: Activity, sku: String, productId: Long): Boolean {
        val api = billingApi ?: return false
        api.buy(activity, sku, productId)
        return true
    }

    /** Tells the store the purchase was delivered. */
    fun acknowledgePurchase(receiptData: ReceiptData) {
        billingApi?.acknowledgePurchase(receiptData)
    }
}

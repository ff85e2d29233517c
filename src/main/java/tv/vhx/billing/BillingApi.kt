package tv.vhx.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * An app store's billing: what it sells (subscriptions, in-app products), buying, and the user's
 * purchases. Answers come through the subjects below.
 */
abstract class BillingApi {

    /** The monthly and yearly subscriptions the store sells for this app. */
    val subscriptionsLiveData = MutableLiveData<SubscriptionsBillingProducts>()

    /** The in-app products answering [requestInApps]. */
    val inAppsSubject: Subject<Set<BillingProduct>> = PublishSubject.create<Set<BillingProduct>>().toSerialized()

    /** The outcome of each [buy]. */
    val purchaseSubject: Subject<PurchaseResult> = PublishSubject.create<PurchaseResult>().toSerialized()

    /** The user's active subscriptions, newest first, answering [requestPurchases]. */
    val subscriptionPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create<List<ReceiptData>>().toSerialized()

    /** The user's in-app purchases, newest first, answering [requestPurchases]. */
    val inAppPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create<List<ReceiptData>>().toSerialized()

    abstract fun acknowledgePurchase(receiptData: ReceiptData)

    abstract fun buy(targetActivity: Activity, billingSku: String, productId: Long)

    abstract fun requestInApps(inAppIds: List<String>)

    abstract fun requestPurchases()

    abstract fun requestSubscriptions()
}

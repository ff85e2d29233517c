/*
 * Loads the products for a list of ids, asks the billing layer for their store prices and exposes
 * them as offers in a StateFlow. Prices are refreshed whenever the billing layer's in-app data
 * emits. Buying goes through purchase, which checks sign-in and the store, waits for the store's
 * result, sends each receipt to the server and acknowledges it, refreshes the user, then
 * recomputes the offers. Screen content lives in state, while one-off outcomes are sent as events.
 * Instances come only from Factory.
 */
package tv.vhx.ui.product

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The products offered for an item ([productIds], first one the main offer) with their store
 * prices, and buying one: the store purchase, then the server records it and unlocks the product.
 */
class ProductPurchaseViewModel private constructor(
    val siteId: Long,
    private val productIds: List<Long>,
    private val billingViewModel: BillingViewModel
) : ViewModel() {

    /** A product on offer, its store [price] (null until known) and whether the user owns it. */
    data class Offer(val product: OTTProduct, val price: String?, val isUnlocked: Boolean)

    /**
     * isLoading starts true, so the first value a collector sees is the loading state before any
     * offers.
     */
    data class State(
        val offers: List<Offer> = emptyList(),
        val isLoading: Boolean = true,
        val isPurchasing: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Event {
        data class Purchased(val productId: Long) : Event()
        data class Failed(val productId: Long, val error: Throwable?) : Event()
        object StoreUnavailable : Event()
        object SignInRequired : Event()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> get() = _state

    /**
     * With no collector, emitted events are not kept. With a collector, up to four can wait in the
     * buffer. When the buffer is full, tryEmit returns false and drops the event.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 4)
    val events: SharedFlow<Event> get() = _events

    init {
        load()
        viewModelScope.launch {
            // Each emission rebuilds the offers so that prices fetched after load appear.
            billingViewModel.inApps.asFlow().collect { updatePrices() }
        }
    }

    fun load() = viewModelScope.launch {
        // Clears any earlier error while keeping the current offers during the reload.
        _state.value = _state.value.copy(isLoading = true, error = null)
        _state.value = try {
            // Products are fetched one after another. If any fetch fails, the whole load ends in
            // the catch with no new offers.
            val products = productIds.map { BrandInteractor.siteApiClient.product(it).get().await() }
            // Only products with a SKU are requested. Offers are built right away, so their prices
            // can be null until inApps emits and updatePrices runs.
            billingViewModel.requestInApps(products.mapNotNull { it.sku })
            State(offers = products.map(::offerOf), isLoading = false)
        } catch (e: Exception) {
            // On failure the previous offers stay and the error is recorded.
            _state.value.copy(isLoading = false, error = e)
        }
    }

    /**
     * price is null when the product has no SKU or priceFor returns none. isUnlocked is read from
     * AccessController each time this is called.
     */
    private fun offerOf(product: OTTProduct) =
        Offer(product, product.sku?.let(billingViewModel::priceFor), AccessController.isProductUnlocked(product.id))

    private fun updatePrices() {
        // Keeps the same products in the same order and only recomputes their price and unlocked
        // flag.
        _state.value = _state.value.copy(offers = _state.value.offers.map { offerOf(it.product) })
    }

    /** Buys [product] through the app store; the outcome comes as an [Event]. */
    fun purchase(activity: Activity, product: OTTProduct) {
        val sku = product.sku
        when {
            // Sign-in is checked first. For this case and the next, nothing is launched and
            // isPurchasing is never set.
            !UserController.isSignedIn -> _events.tryEmit(Event.SignInRequired)
            sku == null || !billingViewModel.isAvailable -> _events.tryEmit(Event.StoreUnavailable)
            else -> viewModelScope.launch {
                _state.value = _state.value.copy(isPurchasing = true)
                val event = try {
                    // Listens before buying, so the store's answer can't be missed.
                    val pendingResult = async(start = CoroutineStart.UNDISPATCHED) {
                        billingViewModel.purchaseResults.firstOrError().await()
                    }
                    // If buy returns false, no store flow has started, so the waiting listener is
                    // cancelled and the outcome becomes Failed.
                    if (!billingViewModel.buy(activity, sku, product.id)) {
                        pendingResult.cancel()
                        throw IllegalStateException("No app store")
                    }
                    val result = pendingResult.await()
                    // Any result type other than SUCCESS, such as a cancel, becomes Failed with
                    // this exception.
                    if (result.type != PurchaseResult.Type.SUCCESS) throw IllegalStateException("Purchase failed")
                    // Each receipt is recorded on the server before it is acknowledged, in order.
                    // A failure stops the remaining receipts and leads to Failed.
                    result.receipts.forEach { receipt ->
                        VimeoOTTApiClient.PurchasesApiClient().add(product.id, receipt).toSingleDefault(Unit).await()
                        billingViewModel.acknowledgePurchase(receipt)
                    }
                    // The user is refreshed so that the isUnlocked values recomputed below can
                    // reflect the new purchase.
                    UserController.refreshUser().await()
                    Event.Purchased(product.id)
                } catch (e: Exception) {
                    Event.Failed(product.id, e)
                }
                // Runs after both success and failure, so isPurchasing is always cleared and the
                // owned flags are re-read.
                _state.value = _state.value.copy(isPurchasing = false, offers = _state.value.offers.map { offerOf(it.product) })
                // emit suspends while the buffer is full, so this outcome is not dropped the way
                // tryEmit drops events.
                _events.emit(event)
            }
        }
    }

    /**
     * create ignores modelClass and always builds a ProductPurchaseViewModel, cast to the
     * requested type.
     */
    class Factory(
        private val siteId: Long,
        private val productIds: List<Long>,
        private val billingViewModel: BillingViewModel
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
            ProductPurchaseViewModel(siteId, productIds, billingViewModel) as T
    }
}

package tv.vhx.controllers.access

import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/** The gate to show the user for a denied access (routing.GateActionRouter maps it to a screen). */
sealed class GateAction {
    abstract val itemContext: ItemContext<*>

    data class SignIn(override val itemContext: ItemContext<*>) : GateAction()
    data class Subscribe(override val itemContext: ItemContext<*>) : GateAction()

    /** Buy or rent one of [products] (those that sell the item). */
    data class Purchase(override val itemContext: ItemContext<*>, val products: List<OTTProduct>) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient) {
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            is AccessResult.AccessDenied.RequiresAuthentication -> Single.just(SignIn(accessDenied.itemContext))
            is AccessResult.AccessDenied.RequiresSubscription -> Single.just(Subscribe(accessDenied.itemContext))
            is AccessResult.AccessDenied.RequiresPurchase ->
                Observable.fromIterable(AccessController.productIdsOf(accessDenied.itemContext.item))
                    .concatMapSingle { siteApiClient.product(it).get() }
                    .toList()
                    .map { Purchase(accessDenied.itemContext, it) }
        }
    }
}

package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.api.models.Pagination
import tv.vhx.api.response.ProductsPage

/** The signed-in user's purchases for the library screens. */
object PurchasesController {

    /** One page of the user's TVOD products; an empty page while signed out. */
    fun tvodItems(page: Int, pageSize: Int? = null): Single<ProductsPage> =
        UserController.withPurchasesManager { it.items(page, pageSize) }
            ?: Single.just(ProductsPage(emptyList(), Pagination.empty))
}

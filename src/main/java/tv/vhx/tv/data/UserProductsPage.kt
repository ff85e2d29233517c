package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ProductsPage
import tv.vhx.controllers.PurchasesController

/**
 * Awaits the purchases controller's TVOD items Single for the given page and returns the products
 * page as is.
 */
internal suspend fun userProductsPage(page: Int): ProductsPage {
    return PurchasesController.tvodItems(page, 50).await()
}

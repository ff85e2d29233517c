/*
 * Awaits the Single that UserController builds from MyListRefreshSource and returns its items
 * page; a null Single or page yields ItemsPage.empty.
 */
package tv.vhx.tv.home.library

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController

internal suspend fun myListItems(): ItemsPage<out Item> =
    UserController.withMyListManager(MyListRefreshSource)?.await()?.itemsPage
        ?: ItemsPage.empty

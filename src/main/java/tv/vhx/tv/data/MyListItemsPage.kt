package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController

/**
 * Awaits one page of my-list items through the user API client. If that call yields null, it falls
 * back to an empty collection page.
 */
internal suspend fun myListItemsPage(page: Int): ItemsPage<*> {
    val itemsPage = UserController.withUserApiClient(MyListItemsPageRequest(page))?.await()

    if (itemsPage == null) {
        return CollectionItemsPage.empty
    } else {
        return itemsPage
    }
}

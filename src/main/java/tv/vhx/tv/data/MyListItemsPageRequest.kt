package tv.vhx.tv.data

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.CollectionItemsPage

/**
 * Function object that maps a user API client to the my-list API's Single for the stored page
 * number.
 */
internal class MyListItemsPageRequest(var page: Int): Function1<VimeoOTTApiClient.UserApiClient, Single<CollectionItemsPage>> {
    override fun invoke(userApiClient: VimeoOTTApiClient.UserApiClient): Single<CollectionItemsPage> {
        return userApiClient.myListApi.items(page)
    }
}

/*
 * Function object that maps a MyListManager to the Single from its refresh(10) call; myListItems
 * passes it to UserController.withMyListManager.
 */
package tv.vhx.tv.home.library

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.lists.mylist.MyListManager

internal object MyListRefreshSource : (MyListManager) -> Single<CollectionWithItems<Item>> {
    override fun invoke(manager: MyListManager): Single<CollectionWithItems<Item>> =
        manager.refresh(10)
}

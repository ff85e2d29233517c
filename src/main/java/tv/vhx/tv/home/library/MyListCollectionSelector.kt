/*
 * Function object that maps a MyListManager to its collection property, for callers that expect a
 * plain function.
 */
package tv.vhx.tv.home.library

import tv.vhx.api.models.collection.Collection
import tv.vhx.lists.mylist.MyListManager

internal object MyListCollectionSelector : (MyListManager) -> Collection {
    override fun invoke(manager: MyListManager): Collection = manager.collection
}

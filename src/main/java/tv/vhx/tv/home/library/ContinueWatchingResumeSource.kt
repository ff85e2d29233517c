/*
 * Function object that, when UserController hands it a ResumeManager, calls refresh with the
 * argument 10 and returns that Single unchanged to the awaiting caller.
 */
package tv.vhx.tv.home.library

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.watching.ResumeManager

internal object ContinueWatchingResumeSource : (ResumeManager) -> Single<CollectionWithItems<Item>> {
    override fun invoke(manager: ResumeManager): Single<CollectionWithItems<Item>> =
        manager.refresh(10)
}

/*
 * Function object that returns a ResumeManager's collection property when it is invoked.
 */
package tv.vhx.tv.home.library

import tv.vhx.api.models.collection.Collection
import tv.vhx.watching.ResumeManager

internal object ResumeCollectionSelector : (ResumeManager) -> Collection {
    override fun invoke(manager: ResumeManager): Collection = manager.collection
}

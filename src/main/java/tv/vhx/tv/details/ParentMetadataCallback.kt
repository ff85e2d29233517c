/*
 * Turns a collection-or-error result into parent metadata: a non-null collection gives its id and
 * title with no error, otherwise the metadata is null and the throwable is passed on.
 */
package tv.vhx.tv.details

import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import tv.vhx.api.models.collection.Collection

internal class ParentMetadataCallback(private val onLoad: (ParentMetadata?, Throwable?) -> Unit) : Function2<Collection?, Throwable?, Unit> {

    override fun invoke(collection: Collection?, throwable: Throwable?) {
        if (collection != null) {
            onLoad(ParentMetadata(collection.id, collection.title), null)
        } else {
            onLoad(null, throwable)
        }
    }
}

package tv.vhx.watching

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState

/** The signed-in user's Continue watching: videos started and not finished, shown as a pseudo-collection. */
class ResumeManager(private val api: VimeoOTTApiClient.ListApi) {

    companion object {
        const val CONTINUE_WATCHING_FAKE_ID: Long = -2L
    }

    val collection: Collection = Collection(
        id = CONTINUE_WATCHING_FAKE_ID,
        title = VHXApplication.getString(R.string.library_tabs_continue_watching_title_text),
        type = CollectionType.DYNAMIC,
    )

    /** The first page of the list, most recently watched first. */
    fun refresh(pageSize: Int? = null): Single<CollectionWithItems<Item>> =
        api.items(1, pageSize).map { CollectionWithItems(collection, it) }

    /** Where the user left the video, when it is on the list's first page; empty otherwise or on failure. */
    fun playState(videoId: Long): Maybe<PlayState> = api.items(1).flatMapMaybe { page ->
        Maybe.fromCallable<PlayState> { (page.items.firstOrNull { it.id == videoId } as? Video)?.position?.let { PlayState(videoId, it) } }
    }.onErrorComplete()

    /** Keeps the position (seconds) reached in the video; the server drops finished videos. */
    fun savePosition(videoId: Long, positionSeconds: Long): Completable =
        api.add(videoId, mapOf("position" to positionSeconds))

    fun remove(videoId: Long): Completable = api.remove(videoId)
}

package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.video.Video

/** The item's description (HTML in the catalogue) as styled text; empty when it has none. */
val Item.descriptionHtml: CharSequence
    get() = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).trim()

/** The item the user chose: the live event a video is played for, otherwise the item itself. */
fun Item.extractRealItem(): Item = (this as? Video)?.liveEvent ?: this

/**
 * The URL of the image to show for [item] in a list: for a collection, in the shape of its
 * thumbnail type, falling back to 16:9; blank when there is none.
 */
fun getListThumbnailOrBlank(item: Item): String {
    val thumbnails = item.thumbnails ?: return ""
    val shaped = when ((item as? Collection).getThumbnailTypeOrDefault()) {
        ThumbnailType.VERTICAL -> thumbnails.aspectRatio2by3
        ThumbnailType.SQUARE -> thumbnails.aspectRatio1by1
        ThumbnailType.DEFAULT -> null
    }
    return (shaped ?: thumbnails.aspectRatio16by9)?.source.orEmpty()
}

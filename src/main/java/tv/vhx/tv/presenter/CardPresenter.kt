/*
 * Builds and fills leanback image cards for the catalogue's rows. The card size and the preferred
 * thumbnail come from the presenter's Config, and the companion keeps one presenter for each
 * distinct Config. Binding picks a layout for each kind of CardItem, and unbinding clears the
 * image.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/**
 * Draws TV cards (an image with title and subtitle) for [CardItem]s. One instance per [Config].
 */
class CardPresenter private constructor(private val config: Config) : Presenter() {

    /**
     * As a data class it is compared by value, so equal configs share a single presenter in the
     * instances map.
     */
    data class Config(val type: ThumbnailType = ThumbnailType.DEFAULT)

    /** What a card can show. */
    sealed class CardItem {
        /** An item of the catalogue, in its context. */
        data class Item(val itemContext: ItemContext<com.valrebex.player.ott.models.Item>) : CardItem()

        /** A "view all" card that opens the whole of a collection. */
        sealed class ViewAll : CardItem() {
            data class Parent(val collection: Collection) : ViewAll()
        }

        /** A card still loading. */
        object Placeholder : CardItem()
    }

    /**
     * Every card in a presenter gets the same size, because size depends only on config.type.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val density = resources.displayMetrics.density
            // Sizes are in dp and are turned into pixels below: at density 2, a vertical card's
            // image is 320 by 480 px.
            val (width, height) = when (config.type) {
                ThumbnailType.VERTICAL -> 160 to 240
                ThumbnailType.SQUARE -> 180 to 180
                else -> 240 to 135
            }
            setMainImageDimensions((width * density).toInt(), (height * density).toInt())
            setMainImageScaleType(ImageView.ScaleType.CENTER_CROP)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Views are recycled across kinds of item, so every branch sets each field that another
        // branch may have set.
        val cardView = viewHolder.view as ImageCardView
        when (item) {
            is CardItem.Item -> {
                val ottItem = item.itemContext.item
                cardView.titleText = ottItem.title
                // There is no subtitle for a catalogue item.
                cardView.contentText = null
                cardView.mainImageView.loadImage(imageUrl(ottItem))
                // A lock on what the user may not watch yet; rebinding follows unlocks.
                val locked = AccessController.checkWatch(item.itemContext) != AccessResult.Granted
                // Without Granted (any other result), the card carries the platform's lock icon as
                // its badge.
                cardView.badgeImage = if (locked) ContextCompat.getDrawable(cardView.context, android.R.drawable.ic_lock_lock) else null
            }
            is CardItem.ViewAll.Parent -> {
                cardView.titleText = cardView.context.getString(R.string.tv_card_view_all_text)
                cardView.contentText = item.collection.title
                // View-all cards show no image, only the "view all" text and the collection title.
                cardView.mainImage = null
                cardView.badgeImage = null
            }
            else -> {
                // Placeholder, or any item that is not a CardItem, gets a blank card.
                cardView.badgeImage = null
                cardView.titleText = null
                cardView.contentText = null
                cardView.mainImage = null
            }
        }
    }

    /**
     * Clearing the image lets a recycled card release its bitmap and keeps it from showing a stale
     * picture.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    /** The image in the card's shape, else the 16:9 one. */
    private fun imageUrl(item: com.valrebex.player.ott.models.Item): String? {
        // An item with no thumbnails gets a null URL.
        val thumbnails = item.thumbnails ?: return null
        val shaped = when (config.type) {
            ThumbnailType.VERTICAL -> thumbnails.aspectRatio2by3
            ThumbnailType.SQUARE -> thumbnails.aspectRatio1by1
            else -> null
        }
        // A vertical card that has no 2:3 image falls back to the 16:9 source, and a default card
        // always uses 16:9.
        return shaped?.source ?: thumbnails.aspectRatio16by9?.source
    }

    companion object {
        /**
         * A plain HashMap, filled lazily by getInstance.
         */
        private val instances = hashMapOf<Config, CardPresenter>()

        fun getInstance(config: Config = Config()): CardPresenter =
            instances.getOrPut(config) { CardPresenter(config) }
    }
}

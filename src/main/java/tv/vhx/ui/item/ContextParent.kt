package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.collection.Collection as CollectionItem
import tv.vhx.api.models.live.LiveEvent as LiveEventItem

/**
 * Where an item was reached from (the collection, season, product or live event that lists it). It
 * travels with the item for routing and analytics; [itemIndex] and [itemsTotal] place the item in
 * that listing.
 */
sealed class ContextParent : Parcelable {

    abstract val id: Long

    /** Type name; [from] (id, type) rebuilds a parent from it. */
    abstract val type: String

    var itemIndex: Int? = null
    var itemsTotal: Int? = null

    sealed class Collection : ContextParent() {
        /** A browse category; [featured] when it is shown as the featured (spotlight) row. */
        data class Category(override val id: Long, val featured: Boolean = false) : Collection() {
            override val type get() = CATEGORY
        }

        data class Season(override val id: Long) : Collection() {
            override val type get() = SEASON
        }

        data class Series(override val id: Long) : Collection() {
            override val type get() = SERIES
        }
    }

    data class Product(val productId: Long) : ContextParent() {
        override val id get() = productId
        override val type get() = PRODUCT
    }

    data class LiveEvent(val liveEventId: Long, val parent: ContextParent? = null) : ContextParent() {
        override val id get() = liveEventId
        override val type get() = LIVE_EVENT
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeLong(id)
        dest.writeInt(if ((this as? Collection.Category)?.featured == true) 1 else 0)
        dest.writeParcelable((this as? LiveEvent)?.parent, flags)
        dest.writeValue(itemIndex)
        dest.writeValue(itemsTotal)
    }

    companion object {
        private const val CATEGORY = "category"
        private const val SEASON = "season"
        private const val SERIES = "series"
        private const val PRODUCT = "product"
        private const val LIVE_EVENT = "live_event"

        /** The parent for the children of [item], or null if it lists none (a video). */
        fun from(item: Item): ContextParent? = when (item) {
            is CollectionItem -> if (item.type == CollectionType.SERIES) Collection.Series(item.id) else Collection.Category(item.id)
            is OTTProduct -> Product(item.id)
            is LiveEventItem -> LiveEvent(item.id)
            else -> null
        }

        fun from(itemContext: ItemContext<*>): ContextParent? = from(itemContext.item)

        /** Rebuilds a parent from its [id] and [type] name; null for an unknown type. */
        fun from(id: Long, type: String): ContextParent? = when (type) {
            CATEGORY -> Collection.Category(id)
            SEASON -> Collection.Season(id)
            SERIES -> Collection.Series(id)
            PRODUCT -> Product(id)
            LIVE_EVENT -> LiveEvent(id)
            else -> null
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel): ContextParent {
                val type = source.readString().orEmpty()
                val id = source.readLong()
                val featured = source.readInt() == 1
                val parent = source.readParcelable<ContextParent>(ContextParent::class.java.classLoader)
                val contextParent = when (type) {
                    CATEGORY -> Collection.Category(id, featured)
                    LIVE_EVENT -> LiveEvent(id, parent)
                    else -> from(id, type) ?: Collection.Category(id)
                }
                return contextParent.apply {
                    itemIndex = source.readValue(null) as Int?
                    itemsTotal = source.readValue(null) as Int?
                }
            }

            override fun newArray(size: Int): Array<ContextParent?> = arrayOfNulls(size)
        }
    }
}

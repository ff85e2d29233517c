package tv.vhx.tv.itemsgrid

import android.os.Parcel
import android.os.Parcelable
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.awaitFirst
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.data.continueWatchingItemsPage
import tv.vhx.tv.data.myListItemsPage
import tv.vhx.tv.data.userProductsPage
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.ItemContext
import tv.vhx.watching.ResumeManager
import tv.vhx.api.models.collection.Collection as CollectionItem

/**
 * Builds the paging source of a list of items ([contentType]); with no content type the list is
 * empty. Used by the TV grids and by the phone's collection screens.
 */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    fun create(): CountableItemsPagingSource = CountableItemsPagingSource { page -> loadPage(page) }

    private suspend fun loadPage(page: Int): ItemsPage<*> = when (contentType) {
        is ContentType.Collection -> BrandInteractor.siteApiClient.collection(contentType.collectionId)
            .items(page, PAGE_SIZE, true, contentType.orderingParam).awaitFirst()
        is ContentType.Product -> BrandInteractor.siteApiClient.product(contentType.productId).items(page, PAGE_SIZE).awaitFirst()
        ContentType.ContinueWatching -> continueWatchingItemsPage(page)
        ContentType.MyList -> myListItemsPage(page)
        ContentType.Purchases -> userProductsPage(page)
        null -> ItemsPage.empty
    }

    /** What a list of items holds. */
    sealed class ContentType : Parcelable {

        /** The items of a collection, in the server's [orderingParam] order (null: default). */
        data class Collection(val collectionId: Long, val orderingParam: String? = null) : ContentType()

        /** The items a product unlocks. */
        data class Product(val productId: Long) : ContentType()

        /** The signed-in user's Continue watching list. */
        object ContinueWatching : ContentType()

        /** The signed-in user's My List. */
        object MyList : ContentType()

        /** The signed-in user's purchased products. */
        object Purchases : ContentType()

        /** A new paging source of these items on each call. */
        val pagingSourceFactoryFor: () -> PagingSource<Int, Item>
            get() = { ItemsPagingSourceFactory(this).create() }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            when (this) {
                is Collection -> { dest.writeInt(0); dest.writeLong(collectionId); dest.writeString(orderingParam) }
                is Product -> { dest.writeInt(1); dest.writeLong(productId) }
                ContinueWatching -> dest.writeInt(2)
                MyList -> dest.writeInt(3)
                Purchases -> dest.writeInt(4)
            }
        }

        companion object {
            /** The items listed by the item of [itemContext]; null if it lists none (a video). */
            fun from(itemContext: ItemContext<*>): ContentType? = when (val item = itemContext.item) {
                is CollectionItem -> when (item.id) {
                    MyListManager.MY_LIST_FAKE_ID -> MyList
                    ResumeManager.CONTINUE_WATCHING_FAKE_ID -> ContinueWatching
                    PurchasesManager.UNLOCKED_TVODS_FAKE_ID -> Purchases
                    else -> Collection(item.id)
                }
                is OTTProduct -> Product(item.id)
                else -> null
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<ContentType> {
                override fun createFromParcel(source: Parcel): ContentType = when (source.readInt()) {
                    0 -> Collection(source.readLong(), source.readString())
                    1 -> Product(source.readLong())
                    2 -> ContinueWatching
                    3 -> MyList
                    else -> Purchases
                }

                override fun newArray(size: Int): Array<ContentType?> = arrayOfNulls(size)
            }
        }
    }

    internal companion object {
        /** Items a page; the pagers of these lists ask for pages of this size. */
        const val PAGE_SIZE = 20
    }
}

package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The first items of a collection as presenter items of one row: placeholders until loaded,
 * then up to [viewAllItemPosition] items followed by a "view all" item when the collection
 * has more. [previousPageSize] items are asked for (one more than shown tells if there are more).
 */
class CollectionItemsSource<T>(
    private val apiClient: VimeoOTTApiClient,
    val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val viewAllItemPosition: Int = 10,
    private val previousPageSize: Int = viewAllItemPosition + 1,
    private val collectionItemToPresenterItem: (ItemContext<Item>) -> T,
    private val extraFileItemToPresenterItem: (ItemContext<Item>) -> T,
    private val viewAllItemToPresenterItem: (Collection) -> T,
    private val placeholderToPresenterItem: () -> T,
) {
    private val _items = MutableStateFlow(List(minOf(viewAllItemPosition, collection.itemsCount ?: viewAllItemPosition)) { placeholderToPresenterItem() })

    /** The row's presenter items; empty after a failed load. */
    val items: StateFlow<List<T>> = _items

    init {
        refresh()
    }

    fun refresh(): Job = coroutineScope.launch {
        _items.value = try {
            val page = apiClient.collection(collection.id).items(1, previousPageSize, true).awaitFirst()
            val total = page.pagination.count
            val shown = page.items.take(viewAllItemPosition).mapIndexed { index, item ->
                val parent = ContextParent.from(collection)?.also { it.itemIndex = index; it.itemsTotal = total }
                val itemContext = ItemContext(item, parent)
                if (item.itemType == EXTRA_FILE) extraFileItemToPresenterItem(itemContext) else collectionItemToPresenterItem(itemContext)
            }
            if (page.items.size > viewAllItemPosition || page.pagination.hasNextPage) shown + viewAllItemToPresenterItem(collection) else shown
        } catch (e: Exception) {
            emptyList()
        }
    }

    companion object {
        const val EXTRA_FILE = "extra_file"
    }
}

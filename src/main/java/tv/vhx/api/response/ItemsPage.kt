package tv.vhx.api.response

import tv.vhx.api.models.Pagination

/** One page of a list of catalogue items. */
interface ItemsPage<out T> {
    val items: List<T>
    val pagination: Pagination

    companion object {
        val empty: ItemsPage<Nothing> = object : ItemsPage<Nothing> {
            override val items: List<Nothing> = emptyList()
            override val pagination: Pagination = Pagination.empty
        }
    }
}

package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** Where a page sits in a list: 1-based [currentPage] of [totalPages], [count] items in all. */
data class Pagination(
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("total_pages") val totalPages: Int = 0,
    @SerializedName("count") val count: Int = 0,
) {
    val hasNextPage: Boolean get() = currentPage < totalPages

    companion object {
        val empty = Pagination()
    }
}

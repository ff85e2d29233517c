package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.api.models.live.LiveEvent

/**
 * The rows of a live event: none besides its overview (its status comes from the live check).
 */
class TvLiveEventRowsPagingSource(val liveEvent: LiveEvent) : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> =
        LoadResult.Page(emptyList(), prevKey = null, nextKey = null)
}

/*
 * Each load returns a single empty page with no neighbor keys, so paging ends at once.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState

class EmptyPagingSource : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>) = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = LoadResult.Page(emptyList(), null, null)
}

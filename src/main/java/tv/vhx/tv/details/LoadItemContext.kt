/*
 * Awaits the view model's item-context single on the IO dispatcher and returns its value.
 */
package tv.vhx.tv.details

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

internal suspend fun loadItemContext(viewModel: TvItemDetailsViewModel) = withContext(Dispatchers.IO) {
    viewModel.itemContextSingle.await()
}

/*
 * This state reducer for a failed refresh stops loading and stores the given exception as the
 * error.
 */
package tv.vhx.tv.details

internal class RefreshFailureUpdate(private val e: Exception) : Function1<TvItemDetailsViewModel.TvItemDetailsViewState, TvItemDetailsViewModel.TvItemDetailsViewState> {

    override fun invoke(state: TvItemDetailsViewModel.TvItemDetailsViewState) = state.copy(isLoading = false, error = e)
}

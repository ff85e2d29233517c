/*
 * This state reducer marks loading as started and leaves the other fields, including any error,
 * unchanged.
 */
package tv.vhx.tv.details

internal object LoadingStateUpdate : Function1<TvItemDetailsViewModel.TvItemDetailsViewState, TvItemDetailsViewModel.TvItemDetailsViewState> {

    override fun invoke(state: TvItemDetailsViewModel.TvItemDetailsViewState) = state.copy(isLoading = true)
}

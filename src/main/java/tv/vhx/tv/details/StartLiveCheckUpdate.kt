/*
 * Returns a copy of the given view state with its live status replaced by the status captured at
 * construction.
 */
package tv.vhx.tv.details

import com.valrebex.player.ott.models.video.LatestVideoLiveStatus

internal class StartLiveCheckUpdate(
    private val liveStatus: LatestVideoLiveStatus,
) : (TvItemDetailsViewModel.TvItemDetailsViewState) -> TvItemDetailsViewModel.TvItemDetailsViewState {
    override fun invoke(currentState: TvItemDetailsViewModel.TvItemDetailsViewState) = currentState.copy(liveStatus = liveStatus)
}

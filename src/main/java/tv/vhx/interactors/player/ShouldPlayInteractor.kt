package tv.vhx.interactors.player

/**
 * Decides whether a video that finished loading may start: always while resumed (or in PiP,
 * or casting) if playback was asked for; in the background only with background audio on.
 */
class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPipMode: Boolean,
    private val isResumed: Boolean,
    private val playbackRequested: Boolean,
    private val backgroundAudioPreferenceEnabled: Boolean,
) {
    fun shouldPlay(): Boolean =
        playbackRequested && (isCasting || isInPipMode || isResumed || backgroundAudioPreferenceEnabled)
}

package tv.vhx.video

/**
 * Each run calls exitFullscreenLayoutNow and keeps the fragment referenced while this lives.
 */
class VideoDetailsFragmentExitFullscreenRunnable(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.exitFullscreenLayoutNow(fragment)
    }
}

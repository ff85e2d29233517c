package tv.vhx.video

/**
 * Each run calls enterFullscreenLayoutNow and keeps the fragment referenced while this lives.
 */
class VideoDetailsFragmentEnterFullscreenRunnable(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.enterFullscreenLayoutNow(fragment)
    }
}

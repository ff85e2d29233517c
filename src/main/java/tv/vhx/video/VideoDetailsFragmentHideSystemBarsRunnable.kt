package tv.vhx.video

/**
 * Each run calls hideSystemBars and keeps the fragment referenced while this lives.
 */
class VideoDetailsFragmentHideSystemBarsRunnable(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.hideSystemBars(fragment)
    }
}

package tv.vhx.video

/**
 * Each run calls runAction5 and keeps the fragment referenced while this lives.
 */
class VideoDetailsRunnable5(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.runAction5(fragment)
    }
}

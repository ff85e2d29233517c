package tv.vhx.video

/**
 * Each run calls runAction7 and keeps the fragment referenced while this lives.
 */
class VideoDetailsRunnable7(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.runAction7(fragment)
    }
}

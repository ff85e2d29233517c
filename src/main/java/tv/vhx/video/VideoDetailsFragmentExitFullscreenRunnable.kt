package tv.vhx.video

/**
 * Each run calls runAction6 and keeps the fragment referenced while this lives.
 */
class VideoDetailsRunnable6(val fragment: VideoDetailsFragment) : Runnable {

    override fun run() {
        VideoDetailsFragment.runAction6(fragment)
    }
}

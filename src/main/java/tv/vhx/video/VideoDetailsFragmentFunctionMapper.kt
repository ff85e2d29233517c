package tv.vhx.video

import io.reactivex.functions.Function

class VideoDetailsMapper4(val function: (Any?) -> Any?) : Function<Any?, Any?> {

    /**
     * The result is whatever handleMap4 returns for the stored function and input.
     */
    override fun apply(t: Any): Any? {
        return VideoDetailsFragment.handleMap4(function, t)
    }
}

package tv.vhx.video

import io.reactivex.functions.Function

class VideoDetailsFragmentFunctionMapper(val function: (Any?) -> Any?) : Function<Any?, Any?> {

    /**
     * The result is whatever mapValue returns for the stored function and input.
     */
    override fun apply(t: Any): Any? {
        return VideoDetailsFragment.mapValue(function, t)
    }
}

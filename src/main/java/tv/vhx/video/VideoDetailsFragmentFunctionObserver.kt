package tv.vhx.video

import androidx.lifecycle.Observer

class VideoDetailsFragmentFunctionObserver(val function: (Any?) -> Unit) : Observer<Any?> {

    /**
     * Every emitted value, null included, goes to observeValue with the stored function.
     */
    override fun onChanged(t: Any?) {
        VideoDetailsFragment.observeValue(function, t)
    }
}

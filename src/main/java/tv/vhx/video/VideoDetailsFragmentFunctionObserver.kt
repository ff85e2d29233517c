package tv.vhx.video

import androidx.lifecycle.Observer

class VideoDetailsObserver3(val function: (Any?) -> Unit) : Observer<Any?> {

    /**
     * Every emitted value, null included, goes to handleObserve3 with the stored function.
     */
    override fun onChanged(t: Any?) {
        VideoDetailsFragment.handleObserve3(function, t)
    }
}

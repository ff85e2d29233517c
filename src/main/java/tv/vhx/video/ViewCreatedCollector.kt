/*
 * Starts three coroutines in the given view-lifecycle scope, feeding the fragment's player state,
 * debounced detail state and comments paging data into its observers and adapter.
 */
package tv.vhx.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

internal class ViewCreatedCollector(private val fragment: VideoDetailsFragment) {

    operator fun invoke(viewLifecycleScope: CoroutineScope) {
        viewLifecycleScope.launch {

            fragment.model.playerViewState
                .collectLatest { state ->
                    fragment.playerViewStateObserver(state)
                }
        }

        viewLifecycleScope.launch {
            // A 100 ms debounce keeps only states that stay unchanged that long, so screen events
            // follow settled states.
            fragment.model.videoDetailState
                .debounce(100L)
                .collectLatest { state ->
                    fragment.sendScreenEvent()
                    fragment.videoDetailStateObserver(state)
                }
        }

        viewLifecycleScope.launch {
            fragment.model.commentsPagerFlow
                .collectLatest {
                    // A null adapter drops the value.
                    fragment.commentsPagingAdapter?.submitData(it)
                }
        }
    }
}

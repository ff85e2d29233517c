/*
 * Builds a TV search screen: the Leanback rows list is nested inside a custom layout under a
 * search bar, submitted queries go to a view model shared with the activity, and the rows adapter
 * is updated from that model's search state while the view is resumed. Voice search needs a speech
 * recognizer created in onResume and destroyed in onPause, plus a microphone permission flow that
 * can retry, auto-start listening or send the user to system settings. The host calls onKeyDown to
 * move focus between the bar and the results, and a scroll listener slides the bar along with the
 * list.
 */
package tv.vhx.tv.home.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.SearchBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.databinding.FragmentTvSearchBinding
import tv.vhx.dialog.requestMicPermissionRetry
import tv.vhx.dialog.showMicPermissionDeniedMessage
import tv.vhx.extension.children
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.search.ui.TvSearchBar
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.util.Branded
import tv.vhx.util.SwitchApiBaseUrl

class TvSearchFragment : RowsSupportFragment() {
    /**
     * Running sum of negated scroll deltas, so the bar moves with the content: scrolling down 120
     * px and then 30 px gives -150.
     */
    private var searchBarTranslationY = 0f
        private var speechRecognizer: SpeechRecognizer? = null
        /**
         * Throws if read before onCreateView has assigned _binding.
         */
        internal val binding: FragmentTvSearchBinding get() = _binding!!
        /**
         * One object serves as both the query listener and the permission listener, so the retry
         * dialog can call requestAudioPermission on it again.
         */
        private val searchBarListener = object : SearchBar.SearchBarListener, SearchBar.SearchBarPermissionListener {
            override fun requestAudioPermission() {
                // Uses the fragment's own request, so the answer arrives in
                // onRequestPermissionsResult below.
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    AUDIO_PERMISSION_REQUEST_CODE
                )
            }
            override fun onSearchQueryChange(query: String?) {
                // Intentionally empty
            }
            override fun onKeyboardDismiss(query: String?) {
                // Intentionally empty
            }
            override fun onSearchQuerySubmit(query: String?) {
                    // A query is searched only when it is non-null and SwitchApiBaseUrl.check
                    // returns false for it; the check gets a callback built with this fragment.
                    val onSwitch: () -> Unit = SignOutOnSwitch(this@TvSearchFragment)
                    if (query != null && !SwitchApiBaseUrl.check(query, onSwitch))
                    model.search(query)
            }
        }
        private var _binding: FragmentTvSearchBinding? = null

        internal val model: TvSearchViewModel by activityViewModels()

        /**
         * Detaches the recognizer from the bar before destroying it, then clears the field so
         * onResume builds a new one.
         */
        private fun releaseRecognizer() {
            if (speechRecognizer != null) {
                binding.searchBar.setSpeechRecognizer(null)
                speechRecognizer?.destroy()
                speechRecognizer = null
            }
        }

        internal fun setSearchBarVisible(visible: Boolean) {
            if (visible) {
                binding.searchBar.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the bar's layout space, unlike GONE.
                binding.searchBar.visibility = View.INVISIBLE
            }
        }

        private fun setupSearchUi() {
            val searchBar: TvSearchBar = binding.searchBar
            searchBar.setSearchBarListener(searchBarListener)
            searchBar.setPermissionListener(searchBarListener)

            // Gaining focus always marks the bar focused in the frame; losing it clears that only
            // when the results grid took focus, so focus leaving for anything else changes
            // nothing.
            searchBar.setOnFocusChanged { hasFocus ->
                if (hasFocus) {
                    binding.searchFrame.setFocusSearchBar(true)
                } else {
                    val gridHasFocus =
                        verticalGridView?.hasFocus() == true
                    if (gridHasFocus) {
                        binding.searchFrame.setFocusSearchBar(false)
                    }
                }
            }
            // Moves the search bar along with the scrolled results
            verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    searchBarTranslationY -= dy
                    searchBar.translationY = searchBarTranslationY
                }
            })
        }

        override fun getMainFragmentRowsAdapter(): BrowseSupportFragment.MainFragmentRowsAdapter<*>? {
            // Not hosted by a BrowseSupportFragment, so no browse rows adapter is offered.
            return null
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            _binding = FragmentTvSearchBinding.inflate(inflater)
            // The stock rows view from super is placed in the results container, so the grid sits
            // in the same layout as the search bar.
            binding.resultsContainer.addView(
                super.onCreateView(
                    inflater,
                    container,
                    savedInstanceState
                )
            )
            return binding.root
        }

        fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            val searchBarHasFocus = binding.searchBar.hasFocus()
            // Position counts from 1 among the grid's visible children; with the bar focused, or
            // no child focused (indexOfFirst gives -1), it is 0.
            val searchItemPosition = if (!searchBarHasFocus) {
                verticalGridView.children.indexOfFirst { it.hasFocus() } + 1
            } else {
                0
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // With SEARCH_BAR_ROW = 0, the bar is reached from the first visible row: a
                    // focused child at index 0 gives position 1, which is <= 1.
                    if (searchItemPosition <= SEARCH_BAR_ROW + 1) {
                        // Prefers the speech orb when the bar has one, otherwise the text field.
                        return (binding.searchBar.speechOrb ?: binding.searchBar.searchField).requestFocus()
                    }
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (binding.searchBar.speechOrb?.hasFocus() == true) {
                        return binding.searchBar.searchField.requestFocus()
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (searchBarHasFocus) {
                        // With no rows, DOWN is consumed so focus stays on the bar.
                        if (adapter.size() == 0) {
                            return true
                        } else if (verticalGridView?.requestFocus() == true) {
                            return true
                        }
                    }
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (binding.searchBar.searchField.hasFocus()) {
                        binding.searchBar.speechOrb?.let { speechOrb ->
                            return speechOrb.requestFocus()
                        }
                    }
                }
            }
            // Unhandled keys return false so the caller can use its default handling.
            return false
        }

        override fun onPause() {
            // The recognizer is released on every pause and rebuilt in onResume.
            releaseRecognizer()
            super.onPause()
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            // The outcome is keyed on RECORD_AUDIO appearing in the permissions array; when it is
            // absent nothing happens.
            val audioPermissionIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
            activity?.takeIf { audioPermissionIndex >= 0 }?.let { activity ->
                val audioPermissionGranted = (grantResults.getOrNull(audioPermissionIndex) == PackageManager.PERMISSION_GRANTED)

                // After a denial, a true rationale answer means asking again is still possible;
                // false means the system will no longer show the prompt.
                val shouldRetryPermission =
                    if (!audioPermissionGranted) ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    ) else false
                when {
                    audioPermissionGranted -> {
                        // Clicks the orb 500 ms later, so listening starts without a second press.
                        binding.searchBar.postDelayed({
                            binding.searchBar.speechOrb?.performClick()
                        }, 500L)
                    }

                    shouldRetryPermission -> {
                        requestMicPermissionRetry(activity.supportFragmentManager) {
                            searchBarListener.requestAudioPermission()
                        }
                    }

                    else -> {
                        // Opens this app's system details page, identified by Branded.appId, where
                        // the microphone can be enabled by hand.
                        showMicPermissionDeniedMessage(activity.supportFragmentManager) {
                            context?.let { context ->
                                context.startActivity(Intent().apply {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    data = Uri.fromParts("package", Branded.appId, null)
                                })
                            }
                        }
                    }
                }
            }
        }

        override fun onResume() {
            super.onResume()
            // Creates a recognizer only when none exists and the bar allows voice search.
            if (speechRecognizer == null && binding.searchBar.allowVoiceSearch) {
                speechRecognizer =
                    SpeechRecognizer.createSpeechRecognizer(context)

                binding.searchBar.setSpeechRecognizer(speechRecognizer)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            onItemViewClickedListener = onCardItemViewClickedListener
            // A fresh adapter is built each time the view is created.
            val adapter = ArrayObjectAdapter(NoShadowListRowPresenter.getInstance())
            setAdapter(adapter)

            // Observe unlocks to update UI
            AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
                // Any change to unlocked products rebinds every row: with 3 rows, positions 0 to
                // 2.
                adapter.notifyItemRangeChanged(0, adapter.size())
            }


            viewLifecycleOwner.lifecycleScope.launch {
                // Collection stops when the view leaves RESUMED and restarts on resume.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    collectSearchState(adapter)
                }
            }
            // The fragment's fields outlive its view, so the previous offset is kept only when
            // results exist; with none, the bar goes back to 0.
            this.searchBarTranslationY =
                if (model.searchState.value.listRows.isNotEmpty()) searchBarTranslationY else 0f
            binding.searchBar.translationY = searchBarTranslationY
            setupSearchUi()
            onItemViewSelectedListener = TvSearchOnRowSelectedListener()
        }

        /**
         * Left as a no-op so Leanback expand requests do not change this layout.
         */
        override fun setExpand(expand: Boolean) {
            // Intentionally empty
        }

        /**
         * Left as a no-op so Leanback window alignment does not shift the grid under the search
         * bar.
         */
        override fun setAlignment(windowAlignOffsetFromTop: Int) {
            // Intentionally empty
        }

        private val onCardItemViewClickedListener = object : OnCardItemViewClickedListener {
            // Each read creates a new router for the search screen.
            override val itemRouter: ItemRouter
                get() = ItemRouter(Screen.SEARCH)

            override val navigationController: NavigationController?
                get() = activity as? TvHomeActivity

            // Videos and live events are both reported as Video with the model's video count;
            // collections use the collection count; other item types send no event.
            override fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
                val item: Item = cardItem.itemContext.item
                when (item) {
                    is OttVideo, is LiveEvent -> AnalyticsClient.sendEvent(
                        PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = item.id,
                        itemType = AnalyticsItemType.Video,
                        itemPosition = indexOnRow,
                        totalItems = model.videosCount,
                        videoTitle = item.title
                    )

                    is Collection -> AnalyticsClient.sendEvent(
                        PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = item.id,
                        itemType = AnalyticsItemType.Collection,
                        itemPosition = indexOnRow,
                        totalItems = model.collectionsCount,
                        collectionTitle = item.title
                    )
                }
            }
        }

        companion object {
            /**
             * Index used as the search bar's row in the DPAD_UP check.
             */
            const val SEARCH_BAR_ROW: Int = 0
            const val AUDIO_PERMISSION_REQUEST_CODE = 0
            const val VIDEOS_ROW: Int = 1
        }

    /**
     * Adds nothing to ListRow; it only gives search rows their own type.
     */
    class SearchRow(header: HeaderItem, adapter: ItemsRowAdapter) :
        ListRow(header, adapter)
}

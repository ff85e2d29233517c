package tv.vhx.video

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import tv.vhx.R

/** A page of the video details pager: the video's content, or its comments. */
sealed class VideoDetailTab(val titleRes: Int) {

    data class PlaybackSettingsTab(val state: State) : VideoDetailTab(R.string.video_detail_tab_details) {
        data class State(val itemContentViewState: ItemContentView.State)
    }

    /** [canPost]: the user may post; otherwise the post button asks for sign in through [onPost]. */
    data class CommentsTab(val state: State) : VideoDetailTab(R.string.video_detail_tab_comments) {
        data class State(val canPost: Boolean, val onPost: (String) -> Unit)
    }
}

/** Keeps the tabs' titles in step with the [VideoPagerAdapter] of [viewPager]. */
fun TabLayout.syncWith(viewPager: ViewPager2) {
    TabLayoutMediator(this, viewPager) { tab, position ->
        (viewPager.adapter as? VideoPagerAdapter)?.currentList?.getOrNull(position)?.let { tab.setText(it.titleRes) }
    }.attach()
}

/** Shows the tab row only with more than one tab, and selects [selectedIndex] when it exists. */
fun TabLayout.configureTabs(tabs: List<VideoDetailTab>, selectedIndex: Int) {
    visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
    if (selectedIndex in tabs.indices && selectedTabPosition != selectedIndex) getTabAt(selectedIndex)?.select()
}

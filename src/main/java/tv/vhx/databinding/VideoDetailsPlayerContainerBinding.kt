/*
 * Binds the player area of the video detail screen. The root must be a FrameLayout. bind finds by
 * id the player view, the expanded close button, and the collapsed row's thumbnail, texts and
 * close button. inflate loads the layout detached from the parent and adds it only when
 * attachToParent is set.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.vhx.R
import tv.vhx.video.player.PlayerView

/** View binding of `R.layout.video_details_player_container` (the player and the collapsed mini player row). */
class VideoDetailsPlayerContainerBinding private constructor(
        private val rootView: FrameLayout,
        val playerView: PlayerView,
        val videoCloseButton: View,
        val videoThumbnailCollapsed: ImageView,
        val collapsedInfoContainer: View,
        val collapsedTitle: TextView,
        val collapsedSubtitle: TextView,
        val collapsedCloseButton: View,
) : ViewBinding {

    /**
     * Returned as a FrameLayout, so callers get that type without a cast.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoDetailsPlayerContainerBinding {
            val root = inflater.inflate(R.layout.video_details_player_container, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): VideoDetailsPlayerContainerBinding = inflate(inflater, null, false)

        /**
         * Arguments follow the constructor's order, and each findViewById takes its type from the
         * matching parameter.
         */
        @JvmStatic
        fun bind(view: View) = VideoDetailsPlayerContainerBinding(
                view as FrameLayout,
                view.findViewById(R.id.player_view),
                view.findViewById(R.id.video_close_button),
                view.findViewById(R.id.video_thumbnail_collapsed),
                view.findViewById(R.id.collapsed_info_container),
                view.findViewById(R.id.collapsed_title),
                view.findViewById(R.id.collapsed_subtitle),
                view.findViewById(R.id.collapsed_close_button),
        )
    }
}

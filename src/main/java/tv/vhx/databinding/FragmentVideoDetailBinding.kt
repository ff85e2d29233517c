/*
 * Binds the video detail screen's info container, tab layout and view pager. The root must be a
 * ConstraintLayout, because bind casts it and exposes it as container. inflate loads the layout
 * detached and attaches it only when asked.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import tv.vhx.R

/** View binding of `R.layout.fragment_video_detail`; the player part is [VideoDetailsPlayerContainerBinding]. */
class FragmentVideoDetailBinding private constructor(
        val container: ConstraintLayout,
        val videoInfoContainer: FrameLayout,
        val tabLayout: TabLayout,
        val viewPager: ViewPager2,
) : ViewBinding {

    /**
     * container is both a field and the root, so they are one view.
     */
    override fun getRoot(): ConstraintLayout = container

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVideoDetailBinding {
            val root = inflater.inflate(R.layout.fragment_video_detail, parent, false)
            // A null parent leaves the view unattached even when attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentVideoDetailBinding = inflate(inflater, null, false)

        @JvmStatic
        fun bind(view: View) = FragmentVideoDetailBinding(
                view as ConstraintLayout,
                view.findViewById(R.id.video_info_container),
                view.findViewById(R.id.tab_layout),
                view.findViewById(R.id.view_pager),
        )
    }
}

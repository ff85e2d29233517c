/*
 * Binds the collection screen's views. inflate loads the layout detached and adds it to the parent
 * only when attachToParent is set. bind looks up each view under the root by id, so the layout
 * must hold every id listed there.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import tv.vhx.R
import tv.vhx.video.ItemContentView

/** View binding of `R.layout.fragment_collection`. */
class FragmentCollectionBinding private constructor(
        private val rootView: View,
        val collectionAppBarLayout: AppBarLayout,
        val collectionThumb: ImageView,
        val collectionInfoTrailer: View,
        val collectionToolbar: Toolbar,
        val collapsedTitle: TextView,
        val itemContentView: ItemContentView,
) : ViewBinding {

    /**
     * The root is not looked up by id; it is the very view handed to bind.
     */
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCollectionBinding {
            // Passing the parent while not attaching still gives the root layout params from that
            // parent.
            val root = inflater.inflate(R.layout.fragment_collection, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCollectionBinding = inflate(inflater, null, false)

        @JvmStatic
        fun bind(view: View) = FragmentCollectionBinding(
                view,
                view.findViewById(R.id.collection_app_bar_layout),
                view.findViewById(R.id.collection_thumb),
                view.findViewById(R.id.collection_info_trailer),
                view.findViewById(R.id.collection_toolbar),
                view.findViewById(R.id.collapsed_title),
                view.findViewById(R.id.item_content_view),
        )
    }
}

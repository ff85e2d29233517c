/*
 * Binds the TV search screen. The root must be a TvSearchFrame; the results container and search
 * bar are found by id. The empty and spinner layouts are wrapped so that only their roots are
 * reachable. inflate adds the inflated root to the parent only on request.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import tv.vhx.R
import tv.vhx.tv.home.search.ui.TvSearchBar
import tv.vhx.tv.home.search.ui.TvSearchFrame

/** View binding of res/layout/fragment_tv_search.xml. */
class FragmentTvSearchBinding private constructor(
    private val rootView: TvSearchFrame,
    val resultsContainer: FrameLayout,
    val searchBar: TvSearchBar,
    val searchFrame: TvSearchFrame,
    val emptyLayout: Include,
    val spinner: Include
) : ViewBinding {

    override fun getRoot(): TvSearchFrame = rootView

    /** Binding of an included layout: only its root is used. */
    class Include(private val rootView: View) : ViewBinding {
        /**
         * Views inside the included layout still have to be found from this root.
         */
        override fun getRoot(): View = rootView
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentTvSearchBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentTvSearchBinding {
            val root = inflater.inflate(R.layout.fragment_tv_search, parent, false)
            // With a null parent, nothing is added.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentTvSearchBinding {
            val frame = view as TvSearchFrame
            // The frame is passed twice, so rootView and searchFrame are the same object.
            return FragmentTvSearchBinding(
                frame,
                view.findViewById(R.id.resultsContainer),
                view.findViewById(R.id.searchBar),
                frame,
                Include(view.findViewById(R.id.emptyLayout)),
                Include(view.findViewById(R.id.spinner))
            )
        }
    }
}

/*
 * The root of this binding is the chooser's list itself. inflate loads the layout without
 * attaching it and adds it to the parent only when asked. bind casts the root to RecyclerView, so
 * the layout's root must be one.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import tv.vhx.R

/** View binding of `R.layout.dialog_season_chooser`. */
class DialogSeasonChooserBinding private constructor(val list: RecyclerView) : ViewBinding {

    override fun getRoot(): RecyclerView = list

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogSeasonChooserBinding {
            val root = inflater.inflate(R.layout.dialog_season_chooser, parent, false)
            // With a null parent, nothing is attached even if attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogSeasonChooserBinding = inflate(inflater, null, false)

        @JvmStatic
        fun bind(view: View): DialogSeasonChooserBinding = DialogSeasonChooserBinding(view as RecyclerView)
    }
}

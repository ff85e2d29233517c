package tv.vhx.extension

import android.os.Build
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.ErrorSupportFragment
import kotlin.properties.ReadOnlyProperty
import tv.vhx.R

private const val ERROR_FRAGMENT_TAG = "tv.vhx.extension.ErrorFragment"

/** Tag (and back-stack name) of a fragment: its class name. */
val Fragment.stackTag: String get() = javaClass.name

@JvmName("stackTagOf")
fun Fragment.getStackTag(): String = stackTag

/** True while the hosting activity is in picture-in-picture mode. */
val Fragment.isInPictureInPictureMode: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInPictureInPictureMode == true

/** A view of this fragment's current view, looked up on each read; null without a view. */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): ReadOnlyProperty<Fragment, T?> =
    ReadOnlyProperty { fragment, _ -> fragment.view?.findViewById(id) }

/** Pops the back stack; once the state is saved, the pop is dropped instead of crashing. */
fun FragmentManager.popBackStackAllowingStateLoss() {
    if (!isStateSaved) popBackStack()
}

/** Shows a leanback error screen in [containerId] whose button calls [onRetry]; added at once, so a [removeErrorFragment] right after finds it. */
fun Fragment.showErrorFragment(@IdRes containerId: Int, onRetry: () -> Unit) {
    val errorFragment = (childFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG) as? ErrorSupportFragment)
        ?: ErrorSupportFragment().also {
            childFragmentManager.beginTransaction().replace(containerId, it, ERROR_FRAGMENT_TAG).commitNowAllowingStateLoss()
        }
    errorFragment.message = getString(R.string.core_error_message)
    errorFragment.buttonText = getString(R.string.core_try_again_button)
    errorFragment.buttonClickListener = View.OnClickListener { onRetry() }
}

/** Removes the error screen of [showErrorFragment], if shown, then calls [onRemoved]. */
fun Fragment.removeErrorFragment(onRemoved: (() -> Unit)?) {
    childFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let {
        childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
    }
    onRemoved?.invoke()
}

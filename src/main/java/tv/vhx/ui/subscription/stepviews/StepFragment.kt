/*
 * Supplies the shared layout and behaviour for each subscription gate step, with subclasses
 * filling the content area through createContentView. Views are looked up by id on every read, and
 * onViewCreated resets the progress bar, tints TV text and hides the logo before calling
 * createContentView. Loading and action-button visibility use short alpha animations, and
 * isLoading lets hideLoading cancel a spinner still waiting on loadingDelay. Off TV, the logo
 * toggles between two lazily built ConstraintSets, and steps report events through fragment
 * results.
 */
package tv.vhx.ui.subscription.stepviews

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.fragment.app.setFragmentResult
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

/**
 * Base class for the steps shown in the subscription gate
 */
abstract class StepFragment : BaseFragment() {

    /**
     * Set by showLoading and cleared by hideLoading; the delayed spinner runnable reads it to
     * decide whether to appear.
     */
    private var isLoading = false

    // RxJava composite disposable
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    // Delay before showing the loading spinner
    protected var loadingDelay: Long = 2000

    /**
     * Built on first use from the step layout with only the logo forced visible; cloning from a
     * layout id needs a context, so it is first read after attach.
     */
    private val imageViewVisibleConstraints: ConstraintSet by lazy {
        val set = ConstraintSet()
        set.clone(context, R.layout.subscription_step_view_layout)
        set.setVisibility(R.id.subscription_step_logo, VISIBLE)
        set
    }

    /**
     * Layout for a step without a logo: the title is pinned to the parent top with zero bias, the
     * description hangs under it, and the content follows with zero bias, so everything stacks
     * from the top.
     */
    private val imageViewHiddenConstraints: ConstraintSet by lazy {
        val set = ConstraintSet()
        set.clone(context, R.layout.subscription_step_view_layout)

        set.connect(R.id.subscription_step_title, TOP, PARENT_ID, TOP)
        set.clear(R.id.subscription_step_title, BOTTOM)

        set.setVerticalBias(R.id.subscription_step_title, 0f)

        set.setVerticalChainStyle(R.id.subscription_step_title, ConstraintSet.CHAIN_PACKED)

        set.clear(R.id.subscription_step_description, BOTTOM)
        set.connect(R.id.subscription_step_description, TOP, R.id.subscription_step_title, BOTTOM)
        set.connect(R.id.subscription_step_container_content, TOP, R.id.subscription_step_description, BOTTOM)
        set.connect(R.id.subscription_step_container_content, BOTTOM, PARENT_ID, BOTTOM)

        set.setVerticalBias(R.id.subscription_step_container_content, 0f)

        set
    }

    /**
     * These getters look the view up again on every read and yield null when no view with the id
     * is found.
     */
    private val logoImageView: ImageView?
        get() = findViewById(R.id.subscription_step_logo) as ImageView?

    val contentContainerView: RelativeLayout?
        get() = findViewById(R.id.subscription_step_container_content) as RelativeLayout?

    protected val contentView: ViewGroup?
        get() = findViewById(R.id.subscription_step_content) as ViewGroup?

    val description: CharSequence?
        get() = descriptionTextView?.text

    val descriptionTextView: TextView?
        get() = findViewById(R.id.subscription_step_description) as TextView?

    val logoDrawable: Drawable?
        get() = logoImageView?.drawable

    protected val progressBar: View?
        get() = findViewById(R.id.subscription_progress_bar)

    val title: CharSequence?
        get() = titleTextView?.text

    val titleTextView: TextView?
        get() = findViewById(R.id.subscription_step_title) as TextView?

    abstract fun createContentView(viewGroup: ViewGroup?)

    override fun onBackPressed(): Boolean {
        return false
    }

    open fun handleOwnAnimations(): Boolean {
        return false
    }

    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        // Off TV nothing happens and onEndAction is never called, so the block given to
        // updateActionButtons does not run there.
        if (Device.getType() == Device.Type.TV) {
            if (animate) {
                // animate() hands back the same per-view animator both times, so the second call
                // adds the end action to this 300 ms fade and starts it; only the instant path
                // also sets INVISIBLE.
                contentView?.animate()?.alpha(0F)?.duration = 300
                contentView?.animate()?.withEndAction { onEndAction() }?.start()
            } else {
                contentView?.alpha = 0F
                contentView?.visibility = INVISIBLE

                onEndAction()
            }
        }
    }

    open fun hideLoading() {
        contentView?.fadeIn()

        // Fades the spinner out over 300 ms before making it INVISIBLE; clearing isLoading below
        // also stops a pending delayed fade-in from showLoading.
        progressBar?.animate()?.alpha(0F)?.duration = 300
        progressBar?.let { progressBar ->
            progressBar.animate().withEndAction {
                progressBar.visibility = INVISIBLE
            }.start()
        }

        isLoading = false
    }

    open val allowNavigation: Boolean
        get() = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating with a null parent skips the XML root layout params; onViewCreated sets any
        // existing params to MATCH_PARENT.
        return View.inflate(context, R.layout.subscription_step_view_layout, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription subclasses added while leaving the composite reusable.
        compositeDisposable.clear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            // Coming back into view resets the spinner and shows the content again in case the
            // step was hidden while loading.
            hideLoading()
        }
    }

    override fun onResume() {
        super.onResume()

        // On TV, give focus to the root view, except on the library empty and settings screens
        if (Device.isTv() && this !is TvLibraryEmptyFragment && this !is TvSettingsFragment) {
            view?.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.layoutParams?.width = MATCH_PARENT
        view.layoutParams?.height = MATCH_PARENT

        // Starting transparent and GONE lets the later fade-in begin from zero alpha.
        progressBar?.alpha = 0F
        progressBar?.visibility = GONE

        if (Device.getType() == Device.Type.TV) {
            // If the ias gate text color is black, use the light theme primary text color, otherwise white
            val color = if (Branded.getTvIasGateTextColor() == Color.BLACK) {
                VHXApplication.getColor(R.color.light_theme_primary_text_color)
            } else {
                VHXApplication.getColor(R.color.white)
            }

            titleTextView?.setTextColor(color)
            descriptionTextView?.setTextColor(color)
        }

        // Applies the no-logo constraints before the subclass builds its content; a step can call
        // setLogoDrawable with a drawable afterwards to show one.
        setLogoDrawable(null)
        createContentView(contentView)
    }

    internal fun sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        // The event name goes into the bundle under the same key used as the result request key,
        // so a caller's bundle is changed in place.
        bundle.putString(GateFragment.STEP_EVENT, event)
        setFragmentResult(GateFragment.STEP_EVENT, bundle)
    }

    fun setDescription(descriptionRes: Int) {
        setDescription(VHXApplication.getContext().getString(descriptionRes))
    }

    fun setDescription(value: CharSequence?) {
        descriptionTextView?.text = value
        // Null, empty or whitespace-only text such as " " makes the view GONE so it takes no
        // space.
        descriptionTextView?.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
    }

    fun setLogoDrawable(value: Drawable?) {
        if (!Device.isTv()) {
            val root = findViewById(R.id.subscription_step_root) as ConstraintLayout?

            if (value != null) {
                // The visible constraints are applied only when the logo view exists; on TV this
                // whole method does nothing.
                logoImageView?.let { logoImageView ->
                    root?.let { imageViewVisibleConstraints.applyTo(it) }
                    logoImageView.setImageDrawable(value)
                }
            } else {
                root?.let { imageViewHiddenConstraints.applyTo(it) }
            }
        }
    }

    fun setTitle(titleRes: Int) {
        setTitle(VHXApplication.getContext().getString(titleRes))
    }

    fun setTitle(value: CharSequence?) {
        titleTextView?.text = value
        titleTextView?.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
    }

    open fun showActionButtons() {
        if (Device.getType() == Device.Type.TV) {
            contentView?.fadeIn()

            // Focus is requested only when the content does not already hold it, and posted so it
            // runs after the current pass on the view's queue.
            val shouldRequestFocusForContentView = contentView?.isFocused == false

            if (shouldRequestFocusForContentView) {
                contentView?.post {
                    contentView?.requestFocus()
                }
            }
        }
    }

    open fun showLoading() {
        // With the default loadingDelay of 2000 ms, a hideLoading call at 1500 ms clears isLoading
        // so the check below skips the spinner, while a load still running at 2000 ms fades it in.
        isLoading = true
        contentView?.animate()?.alpha(0F)?.duration = 300
        contentView?.let { contentView ->
            contentView.animate().withEndAction {
                contentView.visibility = INVISIBLE
            }.start()
        }

        progressBar?.postDelayed({
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    open fun showNetworkError() {
        // Uses the generic connection-issue message unless NetworkHelper reports no network at
        // all.
        var error = R.string.general_errors_connection_issue_message_error

        if (!NetworkHelper.isNetworkAvailable(context)) {
            error = R.string.general_no_connection_error
        }

        ToastHelper.showToast(context, error)
    }

    fun updateActionButtons(updateBlock: () -> Unit) {
        // Hides the buttons, runs the update while they are hidden, then shows them again once
        // hiding finishes.
        hideActionButtons {
            updateBlock()
            showActionButtons()
        }
    }
}

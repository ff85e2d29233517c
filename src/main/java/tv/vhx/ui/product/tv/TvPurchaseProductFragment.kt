/*
 * A TV purchase screen built on a leanback vertical grid: purchase details sit in a recycler view
 * inside the title area, and a four-column grid lists more purchase options. Both are fed by a
 * PurchaseProductController that uses this fragment as its provider. newInstance stores product
 * ids and a blurred 16:9 thumbnail URL in the arguments, which later feed the view model factory
 * and the dimmed background. When focus moves into or out of the grid dock, showTitle slides the
 * title and animates the grid's top padding between full display height and 64dp.
 */
package tv.vhx.ui.product.tv

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.extension.setPadding
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductPurchaseViewModel
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.PurchaseProductController
import tv.vhx.util.Branded
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.theme.ThemeManager

class TvPurchaseProductFragment : VerticalGridSupportFragment(), PurchaseProductController.Provider
{
    companion object {
        private const val PURCHASE_OPTIONS = "TvPurchaseProductFragment.Options"
        private const val ITEM_BACKGROUND = "TvPurchaseProductFragment.Background"

        /**
         * The bundle comes from the controller under PURCHASE_OPTIONS. The background entry is
         * null when the item has no thumbnails, and backgroundUrl then returns null as well.
         */
        fun newInstance(itemContext: ItemContext<*>): TvPurchaseProductFragment
        {
            val fragment = TvPurchaseProductFragment()
            val bundle = PurchaseProductController.createBundleFor(PURCHASE_OPTIONS, itemContext)
            bundle.putString(ITEM_BACKGROUND, itemContext.item.thumbnails?.aspectRatio16by9?.blurred)

            fragment.arguments = bundle

            return fragment
        }
    }

    override val billingViewModel: BillingViewModel = BillingViewModel

    // The factory reads productsIds from the arguments when the view model is first requested, so
    // the arguments must already be set by then.
    override val productPurchaseViewModel: ProductPurchaseViewModel by viewModels {
        ProductPurchaseViewModel.Factory(Branded.siteId, productsIds, billingViewModel)
    }

    private val controller by lazy {
        PurchaseProductController(this)
    }

    private val backgroundUrl
        get() = arguments?.getString(ITEM_BACKGROUND)

    private val customGridPresenter
        get() = gridPresenter as? CustomVerticalGridPresenter

    // Gives an empty list when the arguments or the id array are missing. onHiddenChanged then
    // finds no first id and does nothing.
    private val productsIds
        get() = arguments?.getLongArray(PURCHASE_OPTIONS)?.asList() ?: emptyList()

    // Remembers the state last passed to showTitle, so a repeated call with the same value skips
    // every animation.
    private var isTitleShown = true

    // If the selected item has an earlier view in its row, the title fades to 0 over 300 ms and is
    // set INVISIBLE at the end. Otherwise it is made VISIBLE first and fades back to full opacity.
    private val onItemViewSelectedListener = OnItemViewSelectedListener { _, _, _, _ ->

        val gridView = customGridPresenter?.gridView ?: return@OnItemViewSelectedListener
        val selectedIndex = customGridPresenter?.gridView?.selectedPosition ?: return@OnItemViewSelectedListener
        // Nothing happens while no view holder is bound at the selected position.
        if (gridView.findViewHolderForAdapterPosition(selectedIndex) == null) return@OnItemViewSelectedListener

        val isNotFirstRow = gridView.hasPreviousViewInSameRow(selectedIndex)

        if (isNotFirstRow) {
            titleView?.let {
                it.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        it.visibility = View.INVISIBLE
                    }
                    .start()
            }
        } else if (!isNotFirstRow) {
            titleView?.let {
                it.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction {
                            it.visibility = View.VISIBLE
                        }
                        .start()
            }
        }
    }

    // Items zoom on focus with the focus dimmer turned off. The presenter keeps the grid view it
    // creates so the fragment can later animate its padding and change its visibility.
    private class CustomVerticalGridPresenter(val expandedPadding: Int, val collapsedPadding: Int) : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false) {

        /**
         * Stays null until initializeGridViewHolder runs, so the methods below do nothing before
         * that point.
         */
        var gridView: VerticalGridView? = null
            private set

        init {
            numberOfColumns = 4
        }

        override fun initializeGridViewHolder(vh: VerticalGridPresenter.ViewHolder) {
            super.initializeGridViewHolder(vh)

            vh.gridView?.let {view ->

                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                gridView = view

                with(view) {
                    isItemAlignmentOffsetWithPadding = true
                    // The alignment offset is minus half of the top padding. On a 1080 px tall
                    // display the padding is 1080 and the offset is -540. A percent of -1 disables
                    // the percentage part of item alignment.
                    itemAlignmentOffset = (-0.5 * expandedPadding).toInt()
                    setItemAlignmentOffsetPercent(-1f)
                    setPadding(top = expandedPadding)
                }
            }
        }

        /**
         * Animates the top padding from its current value to expandedPadding when enabled or
         * collapsedPadding when disabled. Each frame keeps the offset at minus half the padding.
         * Alpha runs from 1.1 down to 0.1 when enabling and from 0.1 up to 1.1 when disabling.
         */
        fun enablePaddingOffset(enable: Boolean) {

            gridView?.let {
                it.isItemAlignmentOffsetWithPadding = enable

                val padding = if (enable) expandedPadding else collapsedPadding

                val animator =  ObjectAnimator.ofInt(it.paddingTop, padding).apply {
                    duration = 200
                    it.setItemAlignmentOffsetPercent(if (enable) -1f else 100f)
                    addUpdateListener { animation ->
                        val paddingAndRowScroll = animation.animatedValue.toString().toInt()
                        it.itemAlignmentOffset = (-0.5 * paddingAndRowScroll).toInt()
                        it.setPadding(top = paddingAndRowScroll)
                        it.alpha = 0.1f + (if (enable) 1 - animation.animatedFraction else animation.animatedFraction)
                    }
                }

                animator.start()
            }
        }

        /**
         * showOrHideGridView uses GONE rather than INVISIBLE, so a hidden grid takes up no space
         * in the layout.
         */
        fun showOrHideGridView(show : Boolean) {
            gridView?.visibility = if(show) View.VISIBLE else View.GONE
        }
    }

    // Paints the theme background color, then inserts a full-size image at 20% opacity at index 0
    // so it lies behind all existing children.
    private fun setViewImageBackground(viewGroup: ViewGroup)
    {
        viewGroup.setBackgroundColor(ThemeManager.getAttributeColor(context, R.attr.appBackground))

        val bgImageView = ImageView(context)
        bgImageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        bgImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        bgImageView.alpha = .2f
        viewGroup.addView(bgImageView, 0)

        bgImageView.loadImage(backgroundUrl)
    }

    private fun setupFocusChildListener(view: View)
    {
        val grid = view.findViewById<BrowseFrameLayout>(R.id.grid_frame)
        grid?.onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
            // Returning false leaves focus in descendants to the default search.
            override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean = false

            override fun onRequestChildFocus(child: View?, focused: View?) {
                // The title stays visible unless the options grid takes the focus
                val gridDock = view.findViewById<View>(R.id.browse_grid_dock)
                showTitle(gridDock == null || child != gridDock)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Expanded padding is the display height in pixels and collapsed padding is 64dp. The
        // presenter is set in onCreate so it exists before the base class builds the grid.
        gridPresenter = CustomVerticalGridPresenter(resources.displayMetrics.heightPixels, resources.getDimensionPixelSize(R.dimen.margin_64dp))
        gridPresenter.onItemViewSelectedListener = onItemViewSelectedListener
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater
    {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Views in this fragment are inflated with TvPurchaseProductFragmentStyle applied on top
        // of the current theme.
        return inflater.cloneInContext(ContextThemeWrapper(requireContext(), R.style.TvPurchaseProductFragmentStyle))
    }

    // Whenever the fragment is shown again, a posted check runs on the main looper. If the first
    // product id is already unlocked, the screen closes through the activity's back handling.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            Handler(Looper.getMainLooper()).post {
                if (productsIds.firstOrNull()?.let(AccessController::isProductUnlocked) == true)
                        activity?.onBackPressed()
            }
        }
    }

    // D-pad down from the buy or rent button moves focus to the grid dock and consumes the event.
    // Every other key returns false so the caller handles it.
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        val focus = view?.findFocus()?.id

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (focus == R.id.buy_button || focus == R.id.rent_button)) {
            view?.findViewById<View>(R.id.browse_grid_dock)?.requestFocus()
            return true
        }
        return false
    }

    // Controller results are passed on unchanged as fragment results under the same key.
    override fun onResult(key: String, bundle: Bundle)
    {
        setFragmentResult(key, bundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        setupFocusChildListener(view)
        (view as? ViewGroup)?.let { setViewImageBackground(it) }

        titleView?.findViewById<RecyclerView>(R.id.title_recycler_view)?.let {
            // Purchase details are shown through a bridge over the controller's presenter-based
            // adapter.
            it.adapter = ItemBridgeAdapter(controller.tvAdapter.purchaseDetailsAdapter)
        }

        val moreOptionsAdapter = controller.tvAdapter.moreOptionsObjectAdapter

        // The observer shows the grid when options exist and hides it when there are none. It only
        // reacts to change notifications, not to the current contents.
        moreOptionsAdapter.registerObserver(object : ObjectAdapter.DataObserver() {
            override fun onChanged() {
                customGridPresenter?.showOrHideGridView(moreOptionsAdapter.items.isNotEmpty())
            }
        })

        adapter = moreOptionsAdapter

        // The controller's adapter observation is bound to this fragment's lifecycleScope.
        controller.observeAdapterOnScope(lifecycleScope)
    }

    // Deliberately does nothing here, since the more options are always present as the grid.
    override fun showMoreOptions() = Unit

    // Hiding moves the title up by 80% of its height, so a 300 px title ends at -240, while
    // showing returns it to 0, both over 200 ms. When the slide ends, the header button switches
    // between MORE_OPTIONS and BACK. The grid padding animation starts straight away.
    override fun showTitle(show: Boolean) {

        if (show == isTitleShown) return
        isTitleShown = show

        titleView?.let { view ->
            val y = if (show) 0f else -(view.height * .8f)

            view.animate().translationY(y)
                .setDuration(200)
                .withEndAction {
                    controller.tvAdapter.purchaseDetailsAdapter.changeMoreOptionsButtonState(
                        if (show) PurchaseDialogSection.MoreOptionsHeader.State.MORE_OPTIONS else PurchaseDialogSection.MoreOptionsHeader.State.BACK
                    )
                }.start()
        }

        customGridPresenter?.enablePaddingOffset(show)
    }
}

/*
 * Shows the detail screen for one item: a collapsing app bar with a thumbnail and title, and a
 * list or grid of the item's children that the view model fills. Shown state comes in through
 * collectItemDetailsViewState, and the model calls back through the uiActions object. Those
 * callbacks open dialogs, route to other screens or push a child metadata search screen. Companion
 * handlers take the fragment as a parameter and serve as the targets of the toolbar, fragment
 * result and app bar offset listeners. The view model, and with it includeDetailsSection, must
 * exist before the views are set up, because most layout choices branch on that flag.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.FragmentCollectionBinding
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.extension.debugLog
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Device
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.GeoBlockedContentException
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Subclasses fix the item type T, and all layout, routing and dialog logic is shared here.
 */
abstract class ItemDetailsFragment<T : Item> : ModalBaseFragment() {

    /**
     * The argument keys are read from the fragment's arguments in this class: forceHideDetails,
     * and the video id in onViewCreated.
     */
    internal companion object {
        private const val SEASON_SELECTION_DIALOG_TAG = "SeasonSelectionDialog"

        const val ITEM_ID_EXTRA = "ItemDetailsFragment.Item.Id"

        const val VIDEO_ID_EXTRA = "ItemDetailsFragment.Video.Id"

        const val SELECTED_SEASON_EXTRA = "ItemDetailsFragment.SelectedSeason.Id"

        const val FORCE_HIDE_DETAILS_EXTRA = "ItemDetailsFragment.ForceHideDetails"

        /** The toolbar's navigation (back / close) button. */
        fun handleClick(fragment: ItemDetailsFragment<*>, @Suppress("UNUSED_PARAMETER") v: View) {
            // The toolbar click is handed to the activity's back handling, not popped here, so the
            // host decides whether to close a modal or go back.
            fragment.activity?.onBackPressed()
        }

        /**
         * The menu listener forwards here, so the filter item and the base class handling both run
         * through onToolbarOptionsItemSelected.
         */
        fun handleMenuItemClick(fragment: ItemDetailsFragment<*>, item: MenuItem): Boolean = fragment.onToolbarOptionsItemSelected(item)

        /** A season picked in [SeasonSelectionDialog]. A missing id reads as 0. */
        fun handleFragmentResult(fragment: ItemDetailsFragment<*>, @Suppress("UNUSED_PARAMETER") requestKey: String, bundle: Bundle) {
            // Writing the id to the model is the whole effect, and the model reacts to the new
            // season, so the fragment does no reload itself.
            fragment.model.selectedSeasonId = bundle.getLong(SeasonSelectionDialog.SEASON_SELECTED_ID_KEY)
        }

        /**
         * Fades the header while the app bar collapses. [minHeight] is the toolbar height,
         * [fullColored] the collapsed tint colour, [dropShadowView] the drop shadow.
         */
        fun handleOffsetChanged(
                minHeight: Float,
                appBarLayout: AppBarLayout,
                fragment: ItemDetailsFragment<*>,
                dropShadowView: View?,
                thumbnailImageView: ImageView?,
                fullColored: Int,
                collapsedTitle: TextView?,
                barLayout: AppBarLayout,
                verticalOffset: Int,
        ) = with(fragment) {
            // The evaluator blends white into the collapsed tint by the same fraction that drives
            // the alphas, so the icon and cast button change colour as the bar collapses.
            val colorEvaluator = ArgbEvaluator()

            // The range is floored at 1 so that a bar that cannot scroll does not divide by zero
            // below.
            val totalScrollRange: Int = if (barLayout.totalScrollRange > 0) barLayout.totalScrollRange else 1
            val absOffset: Int = Math.abs(verticalOffset)
            val maxWhite = 1f
            // minWhite is the fraction left once the toolbar height is taken off. For example, a
            // range of 400 and a toolbar of 100 give 1 - 100/400 = 0.75.
            val minWhite = maxWhite - (minHeight / appBarLayout.totalScrollRange.toFloat())

            // Without a details section the fraction is pinned at 1, so the header is always drawn
            // fully collapsed whatever the offset.
            appbarOffsetPercentage =
                    if (model.includeDetailsSection) absOffset.toFloat() / totalScrollRange.toFloat()
                    else maxWhite

            // Doubling the fraction makes the shadow fade twice as fast. An offset of 100 of 400
            // gives 1 - 0.25*2 = 0.5, and from 200 onward it is clamped to 0.
            var backgroundAppear =  maxWhite - (appbarOffsetPercentage * 2)

            if (backgroundAppear < 0) {
                backgroundAppear = 0f
            }

            dropShadowView?.alpha = backgroundAppear
            // The thumbnail fades linearly: at 300 of 400 it is 0.25 opaque.
            thumbnailImageView?.alpha = maxWhite - appbarOffsetPercentage

            val color: Int = colorEvaluator.evaluate(appbarOffsetPercentage, Color.WHITE, fullColored) as Int
            binding.collectionToolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            // The toolbar background goes from fully opaque (255) when expanded to transparent (0)
            // when collapsed, the inverse of the title.
            binding.collectionToolbar.background?.alpha = (255 * (maxWhite - appbarOffsetPercentage)).toInt()
            // mediaRouteButton is only set when the details section is shown, so without it there
            // is nothing to tint here.
            mediaRouteButton?.setTintColor(color)

            collapsedTitle?.let {
                // fade the title in once the offset percentage reaches minWhite
                if (appbarOffsetPercentage >= minWhite) {
                    // The title spans only the last part of the scroll. With 400 and 0.75,
                    // scrollRange is 300, so an offset of 350 gives (350-300)/(400-300) = 0.5 and
                    // 400 gives 1.
                    val scrollRange = (totalScrollRange * minWhite)
                    val collapsedPercentage = (absOffset - scrollRange) / (totalScrollRange - scrollRange)
                    collapsedTitle.alpha = collapsedPercentage
                } else {
                    collapsedTitle.alpha = 0f
                }
            }
        }
    }

    /**
     * Holds the video fetch and gate action requests, which are cleared in onDestroy.
     */
    protected var disposables = CompositeDisposable()
    private var mediaRouteButton: ThemeMediaRouteButton? = null
    private var _binding: FragmentCollectionBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    internal val binding: FragmentCollectionBinding get() = _binding!!

    private var isToolbarReady: Boolean = false
    /**
     * The id of the item the views were last set up for, which lets setupToolbarWithItem skip
     * repeats. It is reset with the view.
     */
    private var shownItemId: Long? = null
    /**
     * Ranges from 0 when expanded to 1 when fully collapsed. It is written only by
     * handleOffsetChanged.
     */
    private var appbarOffsetPercentage: Float = 0f // fraction

    /**
     * Missing arguments or a missing key read as false.
     */
    val forceHideDetails: Boolean
        get() = arguments?.getBoolean(FORCE_HIDE_DETAILS_EXTRA, false) ?: false

    /**
     * The flag is passed into the factory, so the model is created with it on first access, and
     * includeDetailsSection is read from the model.
     */
    internal val model: ItemDetailsViewModel by viewModels { ItemDetailsViewModel.Factory(forceHideDetails) }
    internal val itemRouter = ItemRouter(screen = Screen.COLLECTION_DETAIL)
    /**
     * The screen is read lazily on each use, falling back to NONE while it is null.
     */
    private val itemActionsController = ItemActionsController { screen ?: Screen.NONE }

    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * The model is given this object in onViewCreated and loses it in onDestroyView, so callbacks
     * only arrive while a view exists.
     */
    private val uiActions = object : ItemDetailsViewModel.UiActions {
        override fun navigateTo(navigationTarget: NavigationTarget) {
            homeActivity?.navigateTo(navigationTarget)
        }

        override fun onItemsListAction(itemsListAction: ItemsListAction) {
            // Header taps open either the season picker or the sort dialog. Row taps go to
            // onListItemAction.
            when (itemsListAction) {
                is ItemsListAction.HeaderAction -> {
                    when (val header = itemsListAction.header) {
                        is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                        is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                    }
                }
                is ItemsListAction.ListItemAction -> onListItemAction(itemsListAction.listItemAction)
            }
        }

        override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {
            // Resolves the route for the video context and navigates through the same path as
            // navigateTo, so a null homeActivity silently drops it.
            navigateTo(itemRouter.getTargetFor(itemContext))
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            // Nothing happens when the fragment is detached and has no context.
            context?.let { SetReminderController(it).forItem(itemContext) }
        }

        override fun showErrorMessage(error: Exception) = runOnMain {
            // Geo-blocked content gets its own dialog. Any other error shows a toast and closes
            // this screen.
            if (error is GeoBlockedContentException) {
                this@ItemDetailsFragment.showGeoBlockedError(ItemDetailsFragmentShowErrorMessage(this@ItemDetailsFragment))
            } else {
                VHXApplication.showToast(R.string.general_content_load_title_error)
                // Popping inclusively by this fragment's tag removes this entry and everything
                // above it from the parent's back stack.
                parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        /** Called from the model's Default thread: views and fragment transactions need the main one. */
        private fun runOnMain(block: () -> Unit) {
            // The isAdded check runs on the main thread just before the block, so a fragment
            // detached in the meantime is left untouched.
            lifecycleScope.launch(Dispatchers.Main) { if (isAdded) block() }
        }

        override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
            // Returns without opening anything when there is no loaded context or item, or when
            // the item has no analytics type.
            val itemContext = model.itemDetailsViewState.value.itemContext ?: return

            val item = itemContext.item ?: return
            val itemType =  AnalyticsItemType.from(item) ?: return

            val fragment = MetadataSearchFragment.newInstance(searchableMetadata, item.id, itemType)
            // startObserving is called before the transaction is committed.
            fragment.startObserving()

            // The screen is added on top of the content and put on the back stack under its tag,
            // which is how onBackPressed finds it and pops it.
            childFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                .add(R.id.collection_content, fragment, MetadataSearchFragment.TAG)
                .addToBackStack(MetadataSearchFragment.TAG)
                .setReorderingAllowed(true)
                .commit()
        }

        override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
            // The dialog is kept so that onPause can dismiss it. With no context the field becomes
            // null.
            itemActionDialog = context?.let { ItemActionsDialog.showActionsDialog(it, itemActionsController, itemContext) }
        }
    }

    protected fun isToolbarReady(): Boolean {
        return isToolbarReady
    }

    private fun fetchAndOpenVideo(videoId: Long) {
        // The video is fetched with remote priority on the io scheduler and handled on the main
        // thread. Failures are only logged, and the user stays on this screen.
        BrandInteractor.siteApiClient.video(videoId)
                .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            debugLog("Could not open VideoDetailsFragment", it)
                        },
                        onNext = {
                            val currentContext = model.itemDetailsViewState.value.itemContext
                            val contextParent = currentContext?.let { ContextParent.from(it) }
                            val nextItemContext = ItemContext(it, contextParent)
                            val targetForVideo = itemRouter.getTargetFor(nextItemContext)
                            homeActivity?.navigateTo(targetForVideo)
                        }
                )
                .addTo(disposables)
    }

    private fun getTrailerId(itemContext: ItemContext<*>): Long? {
        // Collections and products name their trailer field differently. Any other item type has
        // no trailer.
        return when (val item = itemContext.item) {
            is Collection -> item.trailerId
            is OTTProduct -> item.trailerVideoId
            else -> null
        }
    }

    private fun onListItemAction(listItemAction: VHXListItemHolder.ListItemAction) {
        when(listItemAction) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                // Analytics are sent before routing, so the event is recorded even when routing
                // throws.
                sendItemSelectedAnalytics(listItemAction.itemContext)
                try {
                    // getTargetFor throws when an extra file is not accessible, and the catch
                    // below turns that denial into a gate screen.
                    val targetFor = itemRouter.getTargetFor(listItemAction.itemContext)
                    homeActivity?.navigateTo(targetFor)
                } catch (exception: ExtraFileController.ExtraFileAccessDeniedException) {
                    val siteApiClient = BrandInteractor.siteApiClient

                    // The denial is turned into a gate action, which GateActionRouter maps to a
                    // target. If screen or homeActivity is null at that point, the result is
                    // dropped.
                    GateAction
                        .Factory(siteApiClient)
                        .from(exception.accessDenied)
                        .subscribeBy(
                            onError = { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) },
                            onSuccess = { action ->
                                screen?.let { screen ->
                                    homeActivity?.let {
                                        val target = GateActionRouter(screen).getTargetFor(action)
                                        it.navigateTo(target)
                                    }
                                }
                            }
                        )
                        .addTo(disposables)
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                uiActions.showOptionsDialogForItem(listItemAction.itemContext)
            }
        }
    }

    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        // Nothing is sent for items without a parent, or for items whose type AnalyticsItemType
        // cannot map.
        itemContext.parent?.let { parent ->
            val collectionIsFeatured = parent is ContextParent.Collection.Category && parent.featured
            val parentItemId = parent.id
            val parentItemType = VxCollectionType.from(parent)
            val itemId = itemContext.item.id
            val itemIndex = parent.itemIndex
            val itemTotal = parent.itemsTotal
            val nextItemType = AnalyticsItemType.from(itemContext.item) ?: return

            AnalyticsClient.sendEvent(
                    BigPictureEvent.CollectionItemSelected(
                            collectionIsFeatured = collectionIsFeatured,
                            parentItemId = parentItemId,
                            parentItemType = parentItemType,
                            itemId = itemId,
                            itemIndex = itemIndex,
                            itemTotal = itemTotal,
                            nextItemType = nextItemType,
                            screen = Screen.COLLECTION_DETAIL
                    )
            )
        }
    }

    private fun setMediaRouteButtonColor(toolbar: Toolbar, actionMenu: Menu) {
        // The cast button is only re-tinted when the details section is shown, which leaves
        // mediaRouteButton null otherwise.
        if (model.includeDetailsSection) {
            mediaRouteButton = actionMenu.findItem(R.id.action_cast)?.actionView as? ThemeMediaRouteButton
            mediaRouteButton?.let {
                val themedContext = ContextThemeWrapper(toolbar.context, R.style.Theme_MediaRouter)
                val routeButtonTintColor = ContextCompat.getColor(toolbar.context, R.color.dark_theme_primary_text_color)
                // The MediaRouteButton attributes are read through a Theme_MediaRouter context, so
                // the drawable comes from that theme's button style.
                val styledAttributes = themedContext.obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0)
                // remote indicator drawable of the media route button style
                val drawable = styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
                // A TypedArray must be recycled after reading. The drawable has already been taken
                // out of it.
                styledAttributes.recycle()
                drawable?.let { drawable ->
                    DrawableCompat.setTint(drawable, routeButtonTintColor)
                    // The button's current drawable state is copied onto the new drawable so it
                    // shows the right connection state at once.
                    drawable.state = it.drawableState
                    it.setRemoteIndicatorDrawable(drawable)
                }
            }
        }
    }

    private fun setupCollapsingToolBar(thumbnailImageView: ImageView?, collapsedTitle: TextView?) {
        val appBarLayout = binding.collectionAppBarLayout

        val colorEvaluator = ArgbEvaluator()

        // The shadow view may be absent from the layout, so every later use is null-safe.
        val dropShadowView: View? = findViewById(R.id.collection_bottom_drop_shadow)

        val fullColored = ThemeManager.getActionBarTintColor(requireContext())

        val toolbarHeight = ThemeManager.getAttributeDimension(requireContext(), android.R.attr.actionBarSize)
        // The attribute gives a dimension resource id, and resolving it gives the toolbar height
        // in pixels, which becomes minHeight.
        val minHeight = resources.getDimension(toolbarHeight)

        // Without a details section the thumbnail is removed and the bar gets the theme's primary
        // colour instead.
        thumbnailImageView?.visibility = if (model.includeDetailsSection) View.VISIBLE else View.GONE

        if (!model.includeDetailsSection) {
            appBarLayout.setBackgroundColor(ThemeManager.getAttributeColor(requireContext(), R.attr.colorPrimary))
        }

        // The listener only forwards the captured views and colours. All per-offset work is in
        // handleOffsetChanged.
        appBarLayout.addOnOffsetChangedListener { barLayout, verticalOffset ->
            handleOffsetChanged(minHeight, appBarLayout, this, dropShadowView, thumbnailImageView, fullColored, collapsedTitle, barLayout, verticalOffset)
        }
    }

    private fun setupRecyclerViewLayoutManager(context: Context) {
        if (!model.includeDetailsSection) {
            // Phones always get one column. Tablets get 3 columns in portrait and 4 otherwise.
            val columnSize = when {
                Device.getType() == Device.Type.PHONE -> 1
                Device.getOrientation() == Configuration.ORIENTATION_PORTRAIT -> 3
                else -> 4
            }

            val item: Item? = model.itemDetailsViewState.value.itemContext?.item
            val isCollection = item is Collection
            val valueList = setOf(
                    ThumbnailType.VERTICAL,
                    ThumbnailType.SQUARE
            )
            val hasTallImages = valueList.contains((item as? Collection)?.thumbnailType)
            // A collection with vertical or square thumbnails gets one extra column. For example,
            // a tablet in landscape with vertical thumbnails uses 4 + 1 = 5.
            val spanCount = if (isCollection && hasTallImages) columnSize + 1 else columnSize

            binding.itemContentView.layoutManager = GridLayoutManager(context, spanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Every cell takes exactly one span, so no row is widened to the full grid.
                    override fun getSpanSize(position: Int): Int = 1
                }
            }

            // The side inset is the browse padding minus each item's own padding, so the outer gap
            // of an item equals the browse padding.
            val sideMargin = when (Device.getType()) {
                Device.Type.TABLET -> {
                    val padding = resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                    val itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                    padding - itemPadding
                }
                else -> {
                    val padding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    val itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                    padding - itemPadding
                }
            }

            // Left, top and right get the inset, and the bottom keeps its padding from the layout.
            binding.itemContentView.setPadding(
                sideMargin,
                sideMargin,
                sideMargin,
                binding.itemContentView.paddingBottom
            )

        } else {
            // With a details section the content is a single column list.
            binding.itemContentView.layoutManager = LinearLayoutManager(context)
            // tablet special behavior when the details section is shown
            if (Device.getType() == Device.Type.TABLET) {
                val recyclerPadding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                binding.itemContentView.setPadding(recyclerPadding, null, recyclerPadding, null)

                // The trailer button's margin is twice the list padding. For example, a padding of
                // 16 px gives 32 px.
                val trailerButtonMargin: Int = recyclerPadding * 2
                binding.collectionInfoTrailer.setMargins(trailerButtonMargin, null, null, trailerButtonMargin)
            }
        }
    }

    private fun setupToolbar() {
        binding.collapsedTitle.let {
            // The title colour is derived from the action bar colour, and the title starts
            // invisible until the bar collapses.
            it.setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(it.context)))
            it.alpha = 0f
        }

        binding.collectionToolbar.let {
            // A forced hidden details screen uses the theme's back drawable. Otherwise phones show
            // a back arrow and other devices show a close icon.
            val backPrimaryDrawable = when {
                forceHideDetails -> ThemeManager.getAttributeDrawable(it.context, R.attr.actionBarBackDrawable)
                Device.getType() == Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                else -> R.drawable.ic_close_light
            }
            it.setNavigationIcon(backPrimaryDrawable)

            it.setNavigationOnClickListener(ItemDetailsFragmentOnClickListener(this))

            it.setOnMenuItemClickListener(ItemDetailsFragmentOnMenuItemClickListener(this))

            // The menu with the filter item is only inflated when details are forced hidden, and
            // its filter item is handled in onToolbarOptionsItemSelected.
            if (!forceHideDetails) {
                it.inflateMenu(R.menu.menu_collection)
            } else if (forceHideDetails) {
                it.inflateMenu(R.menu.menu_collection_with_filter)
            }

            // The cast button is set up by the host first, and then re-tinted.
            it.menu?.let { menu ->
                // set the media router button
                homeActivity?.setUpMediaRouteButton(menu, R.id.action_cast)
                setMediaRouteButtonColor(it, menu)
            }
        }

        // The collapsing behaviour is wired last, because it reads the toolbar drawables and the
        // mediaRouteButton set above.
        setupCollapsingToolBar(binding.collectionThumb, binding.collapsedTitle)
    }

    private fun setupTrailerButton() {
        binding.collectionInfoTrailer.let { trailerButton ->

            val trailerId = model.itemDetailsViewState.value.itemContext?.let { getTrailerId(it) }

            // The button is shown only when the trailer id, after orZero, is above zero.
            trailerButton.visibility = if (trailerId.orZero() > 0L) View.VISIBLE else View.GONE
            val minMillis = TimeUnit.SECONDS.toMillis(1L)
            // Opens the trailer as a trailer (fullscreen), with the shown item as its parent.
            trailerButton.setOnClickListener(ItemDetailsFragmentTrailerButtonOnClickListener(trailerButton, minMillis, trailerId, this))
        }
    }

    fun setupToolbarWithItem(item: Item) {
        // Runs once per loaded item: the list layout depends on the item's type.
        if (item.id == shownItemId) return
        shownItemId = item.id
        // The list layout reads the item from the model's state, not from this parameter, so the
        // model must already hold it.
        setupViews()

        ImageHelper.load(binding.collectionThumb,
                imageUrlString = getListThumbnailOrBlank(item))

        binding.collapsedTitle.text = item.title

        setupTrailerButton()
    }

    private fun setupViews() {
        context?.let { setupRecyclerViewLayoutManager(it) }
    }

    private fun showSeasonDialog(seasonSelectionHeader: ItemsListHeader.SelectionListHeader) {
        // A picker that is already showing blocks a second one, for example on a double tap.
        if (childFragmentManager.findFragmentByTag(SEASON_SELECTION_DIALOG_TAG) != null) return

        // Without a parent there is no show to pick seasons from, so no dialog opens.
        val parent = seasonSelectionHeader.itemContext.parent ?: return
        val parentItemId = parent.id

        // The header's item is cast to Collection to get the current season's id.
        val seasonItemId = (seasonSelectionHeader.itemContext.item as Collection).id

        SeasonSelectionDialog.from(parentItemId, seasonItemId)
            .show(childFragmentManager, SEASON_SELECTION_DIALOG_TAG)
    }

    override fun onBackPressed(): Boolean {
        val metadataSearchFragment = childFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG)
        return if (metadataSearchFragment != null) {
            // Returns true so the host treats the back press as consumed while the metadata search
            // was open.
            childFragmentManager.popBackStack(MetadataSearchFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            true
        } else {
            false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only tablets are laid out again, since their column count depends on orientation and a
        // phone always has one column.
        if (Device.getType() == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is tied to this fragment's lifecycle. Season picks come back to
        // handleFragmentResult through it.
        childFragmentManager.setFragmentResultListener(SeasonSelectionDialog.SEASON_SELECTED_RESULT, this, ItemDetailsFragmentOnFragmentResultListener(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tablets use the modal layout unless details are forced hidden.
        setUseModalLayout(Device.isTablet() && !forceHideDetails)

        return inflate(inflater, R.layout.fragment_collection, container)
                .also { this._binding = contentView?.let { content -> FragmentCollectionBinding.bind(content) } }
    }

    override fun onDestroy() {
        super.onDestroy()

        // clear() disposes pending requests but keeps the composite usable.
        disposables.clear()
        itemActionsController.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding and the shown id means a new view is set up from scratch, and
        // uiActions is unset so the model stops calling into a dead view.
        _binding = null
        shownItemId = null
        model.uiActions = null
    }

    override fun onPause() {
        super.onPause()
        // The options dialog is closed when the screen pauses.
        itemActionDialog?.dismiss()
    }

    /**
     * This method is triggered by toolbar item selection, mainly a menu item click
     */
    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The filter item opens the same sort dialog as the list's sort header. Other items
            // fall through to the base class.
            R.id.action_filter -> {
                showSortItemsDialog()
                true
            }
            else -> {
                super.onToolbarOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // uiActions is set before state collection starts, so model callbacks triggered by the
        // first state have a target.
        model.uiActions = uiActions
        setupViews()
        setupToolbar()

        // Listen for load errors and render them onscreen
        binding.itemContentView.addItemsLoadStateListener { loadStates ->
            when (loadStates.refresh) {
                is LoadState.Error -> showCouldNotLoadContentError { }
                is LoadState.NotLoading -> hideNoNetworkOverlay()
                else -> Unit
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts on each start and is cancelled on stop, so no views are touched
            // while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectItemDetailsViewState()
            }
        }

        // After a sign-in, sign-out or unlock, the calls to action follow the user's access.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) { model.reloadCallToActions() }

        // A missing key reads as 0, and only positive ids open a video over this screen.
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA) ?: 0L

        if (videoId > 0L) {
            fetchAndOpenVideo(videoId)
        }
    }

    protected fun showSortItemsDialog() {
        // The dialog offers three orderings. A choice is written straight to the model, which owns
        // the current ordering.
        context?.let { context ->
            SortItemsDialogFactory.show(
                context = context,
                state = SortItemsDialogFactory.State(
                    currentOrdering = model.currentOrdering,
                    allOrderings = listOf(
                        SortItemsDialogFactory.Ordering.Default,
                        SortItemsDialogFactory.Ordering.ReleaseDate,
                        SortItemsDialogFactory.Ordering.Alphabetical
                    ),
                    onOrderingSelected = { model.currentOrdering = it },
                ),
            )
        }
    }
}

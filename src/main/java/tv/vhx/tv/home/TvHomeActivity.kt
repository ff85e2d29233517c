package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.controllers.UserController
import tv.vhx.extension.addToContainer
import tv.vhx.extension.stackTag
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvVideoPlaybackFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.home.search.TvSearchViewModel
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment

/**
 * The TV launcher activity: hosts [TvHomeFragment] (sidebar with Search, Explore, Library,
 * Settings) and opens every other TV screen over it, each on the back stack.
 */
class TvHomeActivity : FragmentActivity(), NavigationController {

    /** Owned here so the search page keeps its results while the user moves around. */
    @Suppress("unused")
    private val searchViewModel: TvSearchViewModel by viewModels()

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.tv_home_container, TvHomeFragment(), HOME_TAG)
                .commit()
        }
        // Back on the home (e.g. after signing in through a gate): its page shows the new state.
        supportFragmentManager.addOnBackStackChangedListener { refreshHomePage() }
    }

    private fun refreshHomePage() {
        val home = supportFragmentManager.findFragmentById(R.id.tv_home_container) as? TvHomeFragment ?: return
        if (supportFragmentManager.findFragmentById(R.id.gate_container) != null) return
        home.childFragmentManager.fragments.forEach { page ->
            when (page) {
                is TvSettingsFragment -> page.refresh()
                is TvLibraryFragment -> page.refresh()
            }
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** Fetches the user again, so access (subscription, unlocked products) follows the server. */
    fun updatePermission() {
        if (UserController.isSignedIn) {
            UserController.refreshUser().subscribe({ }, { }).addToContainer(disposables)
        }
    }

    /** Signs the user out and starts the TV home again. */
    fun signOut() {
        UserController.signOut()
        recreate()
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        when (navigationTarget) {
            is NavigationTarget.Gate -> {
                val gate = navigationTarget.newFragment()
                val transaction = supportFragmentManager.beginTransaction()
                // The screen under the gate is hidden, and shown again (onHiddenChanged) when the gate closes.
                supportFragmentManager.findFragmentById(R.id.tv_home_container)?.let { transaction.hide(it) }
                transaction.add(R.id.gate_container, gate, gate.stackTag)
                    .addToBackStack(gate.stackTag)
                    .commit()
            }
            NavigationTarget.None -> Unit
            is NavigationTarget.Video ->
                if (NavigationOptions.FULLSCREEN in navigationTarget.options) push(TvVideoPlaybackFragment.newInstance(navigationTarget.videoId, navigationTarget.contextParent))
                else push(TvItemDetailsFragment.newInstance(navigationTarget))
            is NavigationTarget.LiveEvent ->
                if (NavigationOptions.FULLSCREEN in navigationTarget.options) push(TvVideoPlaybackFragment.newInstanceForLiveEvent(navigationTarget.liveEventId))
                else push(TvItemDetailsFragment.newInstance(navigationTarget))
            else -> push(TvItemDetailsFragment.newInstance(navigationTarget))
        }
    }

    /** Opens the grid of all the items of [collection]. */
    fun showCollectionGrid(collection: Collection, screen: Screen) {
        push(
            TvItemsGridFragment.newInstance(
                ItemContext(collection), collection.title, screen,
                ItemsPagingSourceFactory.ContentType.from(ItemContext(collection))
                    ?: ItemsPagingSourceFactory.ContentType.Collection(collection.id)
            )
        )
    }

    /** Plays the video (or live event) of [itemContext] full screen. */
    fun play(itemContext: ItemContext<*>) {
        val item = itemContext.item
        val target = if (item is LiveEvent) NavigationTarget.LiveEvent(item.id, itemContext.parent, listOf(NavigationOptions.FULLSCREEN), itemContext)
        else NavigationTarget.Video(item.id, itemContext.parent, listOf(NavigationOptions.FULLSCREEN), itemContext)
        navigateTo(target)
    }

    /** Opens the TV purchase screen of the products holding the item. */
    fun showPurchase(itemContext: ItemContext<*>) {
        push(TvPurchaseProductFragment.newInstance(itemContext))
    }

    /** Shows [fragment] over the current screen, which is hidden until back is pressed. */
    fun push(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentById(R.id.tv_home_container)?.let { transaction.hide(it) }
        transaction.add(R.id.tv_home_container, fragment, fragment.stackTag)
            .addToBackStack(fragment.stackTag)
            .commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val handled = when (val top = supportFragmentManager.findFragmentById(R.id.tv_home_container)) {
            is TvPurchaseProductFragment -> top.onKeyDown(keyCode, event)
            is TvHomeFragment -> top.childFragmentManager.fragments
                .filterIsInstance<TvSearchFragment>()
                .firstOrNull { it.isVisible }
                ?.onKeyDown(keyCode, event) == true
            else -> false
        }
        return handled || super.onKeyDown(keyCode, event)
    }

    private companion object {
        const val HOME_TAG = "TvHomeFragment"
    }
}

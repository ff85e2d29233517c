/*
 * Suspends until the Single from UserController.withResumeManager, given
 * ContinueWatchingResumeSource, succeeds and returns its items page; a null Single or page gives
 * ItemsPage.empty, while a failed Single throws.
 */
package tv.vhx.tv.home.library

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController

internal suspend fun continueWatchingItems(): ItemsPage<out Item> =
    UserController.withResumeManager(ContinueWatchingResumeSource)?.await()?.itemsPage
        ?: ItemsPage.empty

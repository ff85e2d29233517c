package tv.vhx.api.client.remote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.ApiHttp
import tv.vhx.util.SiteConfiguration

/**
 * What the site allows: its configuration (`GET site/configuration`) and the products the
 * signed-in user has unlocked (set by UserController from `GET me`).
 */
object AccessApiClient {

    /** Time (ms) of the last successful configuration fetch; 0 = never. */
    @Volatile
    var lastConfigFetchTime: Long = 0L
        private set

    fun updateSiteConfig(): Single<SiteConfiguration> =
        ApiHttp.single<SiteConfiguration>("site/configuration").doOnSuccess {
            lastConfigFetchTime = System.currentTimeMillis()
            VHXApplication.preferences.isBrowsingEnabled = it.browsingEnabled
            VHXApplication.preferences.marketingOptInDefault = it.marketingOptInDefault
        }

    private val unlockedProductIds = MutableLiveData<Set<Long>>(emptySet())

    /** Ids of the unlocked products; emits each time they are set (a sign-in or sign-out too, though the ids stay). */
    val unlockedProductIdsLiveData: LiveData<Set<Long>> get() = unlockedProductIds

    /** The current ids, up to date at once (the live data gets them on the main thread). */
    @Volatile
    var unlockedProductIdsValue: Set<Long> = emptySet()
        private set

    fun setUnlockedProductIds(ids: Set<Long>) {
        unlockedProductIdsValue = ids
        unlockedProductIds.postValue(ids)
    }
}

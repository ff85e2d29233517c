/*
 * Signed-in state lives in two places. The auth token in preferences alone decides isSignedIn, and
 * with it every with… gate. The cached User is set through setUser by authentication or
 * refreshUser. setUser copies the user's id, unlocked TVOD count and unlocked product ids to
 * preferences and AccessApiClient, where access checks read them. signOut resets those same
 * places. The API client and the managers are single instances shared across sign-ins.
 */
package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.ApiHttp
import tv.vhx.api.client.AuthResponse
import tv.vhx.api.client.User
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchasesManager
import tv.vhx.watching.ResumeManager

/**
 * The signed-in user: signs in/up/out (token kept in preferences) and hands out the user's
 * API client and list managers; the `with…` calls answer null while signed out.
 */
object UserController {

    /**
     * Null until authentication or refreshUser succeeds. It can be null while isSignedIn is
     * already true, e.g. when a token was kept from before.
     */
    @Volatile
    var user: User? = null
        private set

    val isSignedIn: Boolean get() = VHXApplication.preferences.authToken != null

    private val userApiClient = VimeoOTTApiClient.UserApiClient()
    /**
     * Built on first use and kept after sign-out, so a later sign-in reuses the same manager.
     */
    private val myList by lazy { MyListManager(userApiClient.myListApi) }
    private val resumeManager by lazy { ResumeManager(userApiClient.resumeApi) }
    private val purchasesManager by lazy { PurchasesManager(VimeoOTTApiClient.PurchasesApiClient()) }

    fun signIn(email: String, password: String): Single<User> =
        authenticate("auth/login", mapOf("email" to email, "password" to password))

    fun signUp(email: String, password: String, name: String? = null, marketingOptIn: Boolean = false): Single<User> =
        authenticate("auth/signup", mapOf("email" to email, "password" to password, "name" to name, "marketing_opt_in" to marketingOptIn))

    private fun authenticate(path: String, body: Map<String, Any?>): Single<User> =
        ApiHttp.single<AuthResponse>(path, method = "POST", body = body).map {
            // The token is stored before setUser runs, so by the time subscribers get the user,
            // isSignedIn is already true.
            VHXApplication.preferences.authToken = it.token
            setUser(it.user)
        }

    /**
     * Fetches the user again (subscription, unlocked products) and, in the background, removes
     * expired purchases with their downloads; fails while signed out.
     */
    fun refreshUser(): Single<User> =
        if (isSignedIn) {
            // The expired-purchase cleanup is subscribed on its own with empty handlers, so its
            // outcome never changes what this Single emits.
            userApiClient.me().map(::setUser).doOnSuccess { purchasesManager.deleteExpiredPurchases().subscribe({}, {}) }
        } else {
            Single.error(IllegalStateException("Signed out"))
        }

    /**
     * Returns its argument so it can be passed to map as ::setUser.
     */
    private fun setUser(user: User): User {
        this.user = user
        VHXApplication.preferences.userId = user.id
        VHXApplication.preferences.setUnlockedTvodCount(user.unlockedTvodCount)
        AccessApiClient.setUnlockedProductIds(user.unlockedProductIds.toSet())
        return user
    }

    /** Forgets the user, their access and every kept answer. */
    fun signOut() {
        VHXApplication.preferences.authToken = null
        VHXApplication.preferences.userId = null
        VHXApplication.preferences.setUnlockedTvodCount(0)
        user = null
        AccessApiClient.setUnlockedProductIds(emptySet())
        VimeoOTTLocalStorage.clear()
    }

    fun <T> withUserApiClient(block: (VimeoOTTApiClient.UserApiClient) -> T): T? = if (isSignedIn) block(userApiClient) else null

    fun getMyListManager(): MyListManager? = if (isSignedIn) myList else null

    fun <T> withMyListManager(block: (MyListManager) -> T): T? = getMyListManager()?.let(block)

    fun <T> withResumeManager(block: (ResumeManager) -> T): T? = if (isSignedIn) block(resumeManager) else null

    fun <T> withPurchasesManager(block: (PurchasesManager) -> T): T? = if (isSignedIn) block(purchasesManager) else null
}

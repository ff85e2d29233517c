package tv.vhx.api.client

/** The signed-in user as `GET me` answers it. */
data class User(
    val id: Long = 0,
    val name: String? = null,
    val email: String? = null,
    /** True while the user holds an active subscription to the site. */
    val subscribed: Boolean = false,
    /** Products (TVOD rentals/buys, subscription plans) the user may watch. */
    val unlockedProductIds: List<Long> = emptyList(),
    /** How many of those are TVOD purchases/rentals not yet expired. */
    val unlockedTvodCount: Int = 0,
)

/** Answer of `POST auth/login` and `POST auth/signup`. */
class AuthResponse(val token: String = "", val user: User = User())

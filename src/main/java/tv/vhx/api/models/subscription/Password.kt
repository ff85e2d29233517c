package tv.vhx.api.models.subscription

/** The site's rule for new account passwords. */
object Password {
    const val MIN_LENGTH = 8

    fun isValidPassword(password: String): Boolean = password.length >= MIN_LENGTH && password.isNotBlank()
}

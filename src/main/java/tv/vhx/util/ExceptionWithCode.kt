package tv.vhx.util

/** An error that carries a numeric code shown to the user (e.g. in a transaction error). */
open class ExceptionWithCode(val code: Int, message: String? = null, cause: Throwable? = null) : Exception(message, cause)

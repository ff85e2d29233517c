package tv.vhx

/** Build constants (written by hand: the Maven build generates none). */
object BuildConfig {
    const val DEBUG = false
    const val APPLICATION_ID = "tv.vhx"
    /** The store flavour: this build sells through the Amazon Appstore. */
    const val FLAVOR = "amazon"
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.0.0"
}

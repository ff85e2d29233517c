// Stand-in for the maker's player SDK (not available here): the callback of an [OttClient] fetch.
package com.valrebex.player.ott.api

/** Called on the main thread with the fetched [T] or the failure. */
interface FetchListener<T> {
    fun onSuccess(item: T)
    fun onFailure(throwable: Throwable)
}

// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

/** Names of the player's analytics video events. */
enum class VideoEventType(val value: String) {
    FIRST_PLAY("firstplay"),
    PLAY("play"),
    PAUSE("pause"),
    SEEK("seek"),
    FINISHED("finished")
}

package tv.vhx.navigation

/** How a video target opens: as a trailer, and/or straight in fullscreen. */
enum class NavigationOptions { TRAILER, FULLSCREEN }

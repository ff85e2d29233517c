package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/** The launcher on tablets: the phone home with the tablet layouts its screens pick themselves. */
class HomeTabletActivity : HomeActivity()

// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/** The player's own view, put into the player's parentView; it holds the video surface. */
class PlayerView(context: Context) : FrameLayout(context) {
    val videoSurfaceView: View = SurfaceView(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

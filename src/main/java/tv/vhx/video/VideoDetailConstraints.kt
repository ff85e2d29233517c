/*
 * Builds and applies the ConstraintSet that places the player and info containers for one of three
 * screen states, and remembers the last state applied. Each call clones the container's current
 * constraints, clears both views and rebuilds their constraints from scratch. It then shows or
 * hides the mini player row and the player view to match the new state.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Transition
import tv.vhx.R
import tv.vhx.util.Device

/**
 * Lays out the video details screen for its [State]: the player above the details (expanded), the
 * player alone (fullscreen), or a mini player row at the bottom (collapsed; [modalWidth] wide at the
 * end on tablets).
 */
class VideoDetailConstraints(context: Context, private val modalWidth: Int) {

    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED }

    /**
     * Only applyConstraints sets this, so it always holds the last layout applied. It reads
     * EXPANDED before the first call.
     */
    var state: State = State.EXPANDED
        private set

    val isCollapsed: Boolean get() = state == State.COLLAPSED

    /**
     * The fixed pixel height of the collapsed player row, read once when the object is built.
     */
    private val collapsedHeight = context.resources.getDimensionPixelSize(R.dimen.video_detail_collapsed_height_size)

    /**
     * Applies [state] to [container]; a running [transition] (begun by the caller) animates the
     * change.
     */
    @Suppress("UNUSED_PARAMETER")
    fun applyConstraints(container: ConstraintLayout, state: State, transition: Transition? = null) {
        this.state = state
        val player = R.id.video_player_container
        val info = R.id.video_info_container
        val parent = ConstraintSet.PARENT_ID
        ConstraintSet().apply {
            // Cloning keeps the other children's constraints. Clearing both views drops every
            // constraint from the previous state, so none of them carries over.
            clone(container)
            clear(player)
            clear(info)
            // Every state anchors the player's end to the parent. In the tablet collapsed case
            // this is the player's only horizontal anchor, so it sits at the end edge.
            connect(player, ConstraintSet.END, parent, ConstraintSet.END)
            when (state) {
                State.FULL_SCREEN -> {
                    connect(player, ConstraintSet.START, parent, ConstraintSet.START)
                    connect(player, ConstraintSet.TOP, parent, ConstraintSet.TOP)
                    connect(player, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
                    constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                }
                State.EXPANDED -> {
                    connect(player, ConstraintSet.START, parent, ConstraintSet.START)
                    connect(player, ConstraintSet.TOP, parent, ConstraintSet.TOP)
                    constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                    // Both sizes are MATCH_CONSTRAINT and only top, start and end are fixed, so
                    // the ratio derives the height from the width. A 1080 px wide container gives
                    // a player about 607 px tall.
                    setDimensionRatio(player, "16:9")
                    // The info container fills the space between the player's bottom and the
                    // parent's bottom.
                    connect(info, ConstraintSet.TOP, player, ConstraintSet.BOTTOM)
                    connect(info, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
                    connect(info, ConstraintSet.START, parent, ConstraintSet.START)
                    connect(info, ConstraintSet.END, parent, ConstraintSet.END)
                    constrainWidth(info, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(info, ConstraintSet.MATCH_CONSTRAINT)
                }
                State.COLLAPSED -> {
                    // Tablets get a fixed modalWidth pinned to the end. Phones span the full
                    // width.
                    if (Device.isTablet) constrainWidth(player, modalWidth) else {
                        connect(player, ConstraintSet.START, parent, ConstraintSet.START)
                        constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
                    }
                    connect(player, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
                    constrainHeight(player, collapsedHeight)
                }
            }
            // The info container shows only in EXPANDED. Elsewhere it is GONE, so it takes no
            // space.
            setVisibility(info, if (state == State.EXPANDED) View.VISIBLE else View.GONE)
            applyTo(container)
        }
        // The mini player row replaces the player while collapsed.
        val collapsed = state == State.COLLAPSED
        // findViewById may return null here, and a missing view is skipped.
        container.findViewById<View>(R.id.collapsed_row)?.visibility = if (collapsed) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the player view's space in the layout while the row is
        // shown.
        container.findViewById<View>(R.id.player_view)?.visibility = if (collapsed) View.INVISIBLE else View.VISIBLE
    }
}

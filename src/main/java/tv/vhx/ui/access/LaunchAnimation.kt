package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction

/** How a gate (GATE: slides up over the screen) or a step (FADE: cross-fades) comes in and goes out. */
enum class LaunchAnimation(private val enter: Int, private val exit: Int, private val popEnter: Int, private val popExit: Int) {
    GATE(android.R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right),
    FADE(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);

    fun applyToTransaction(transaction: FragmentTransaction): FragmentTransaction =
        transaction.setCustomAnimations(enter, exit, popEnter, popExit)
}

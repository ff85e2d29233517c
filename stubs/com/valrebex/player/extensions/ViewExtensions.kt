// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.extensions

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Calls [onSingleTap] on a confirmed single tap and [onDoubleTap] on a double tap of this view. */
@SuppressLint("ClickableViewAccessibility")
fun View.onTapListener(onSingleTap: () -> Unit, onDoubleTap: () -> Unit) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleTap()
            return true
        }
    })
    setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    // A click that does not come through touch (accessibility, tests) counts as a single tap.
    setOnClickListener { onSingleTap() }
}

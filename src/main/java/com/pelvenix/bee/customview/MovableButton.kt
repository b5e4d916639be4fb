/*
 * Makes a FloatingActionButton draggable within its parent by listening to its own touches. On
 * press it records the finger's raw screen position and the offset from finger to button. On each
 * move it places the button at the finger plus that offset, kept inside the parent. On release it
 * counts the touch as a click if the finger ended within 10 px of where it went down on both axes.
 */
package com.pelvenix.bee.customview

import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A floating button that can be dragged around its parent; a touch that hardly moves is a click.
 */
class MovableButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FloatingActionButton(context, attrs, defStyleAttr), View.OnTouchListener {

    private val CLICK_DRAG_TOLERANCE = 10f
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * dX and dY are the view's x or y minus the finger's raw position. For example, a view at x
     * 100 pressed at rawX 130 gives dX -30, so a move to rawX 200 puts x at 170.
     */
    private var dX = 0f
    private var dY = 0f

    init {
        setOnTouchListener(this)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                dX = view.x - downRawX
                dY = view.y - downRawY
            }
            MotionEvent.ACTION_MOVE -> {
                val parent = view.parent as View
                // Each axis is clamped to 0..(parent size minus view size). maxOf keeps the upper
                // bound at 0 or more when the parent is smaller than the button.
                view.x = (event.rawX + dX).coerceIn(0f, maxOf(0f, (parent.width - view.width).toFloat()))
                view.y = (event.rawY + dY).coerceIn(0f, maxOf(0f, (parent.height - view.height).toFloat()))
            }
            MotionEvent.ACTION_UP -> {
                // Only where the finger ends counts, so a drag that comes back near its start
                // still clicks.
                if (Math.abs(event.rawX - downRawX) < CLICK_DRAG_TOLERANCE && Math.abs(event.rawY - downRawY) < CLICK_DRAG_TOLERANCE) {
                    performClick()
                }
            }
            else -> return false
        }
        return true
    }
}

/*
 * Sorts each touch gesture into a drag, a tap or a long press, and reports it through the four
 * constructor callbacks. A down press records the raw screen position, calls onDragStart and
 * schedules a delayed long-press check on the main looper. A move beyond the system touch slop
 * turns the gesture into a drag, cancels that check and reports offsets from the down point. A
 * release counts as a click only if neither a drag nor a long press happened.
 */
package de.brasatra.hdsky

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class MovableOverlayView(
    context: Context,
    private val onDragStart: () -> Unit,
    private val onDrag: (Float, Float) -> Unit,
    private val onClickAction: () -> Unit,
    private val onLongPressAction: () -> Unit
) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var dragging = false
    private var longPressInvoked = false
    /**
     * Runs LONG_PRESS_MS after a down press unless removed first; the flag it sets makes ACTION_UP
     * skip the click for this gesture.
     */
    private val longPressRunnable = Runnable {
        if (!dragging) {
            longPressInvoked = true
            onLongPressAction()
        }
    }

    init {
        isClickable = true
        isFocusable = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                dragging = false
                longPressInvoked = false
                onDragStart()
                handler.postDelayed(longPressRunnable, LONG_PRESS_MS)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Offsets are measured from the down point, not from the previous move, in raw
                // screen coordinates that do not shift when the view itself moves; for example, a
                // down at x 100 and a move to 130 gives dx 30.
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Once the offset passes the slop on either axis, the gesture stays a drag until
                // the next down press resets the flag.
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                    handler.removeCallbacks(longPressRunnable)
                }
                if (dragging) onDrag(dx, dy)
                return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                if (!dragging && !longPressInvoked) {
                    performClick()
                    onClickAction()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                return true
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private companion object {
        const val LONG_PRESS_MS = 550L
    }
}

// Stand-in for LightCalendarView's Accent (jp.co.recruit_mp.android.lightcalendarview.accent): a mark drawn under a day.
package jp.co.recruit_mp.android.lightcalendarview.accent

import android.graphics.Canvas
import android.graphics.Paint

abstract class Accent(val key: Any = Any()) {
    /** Horizontal room the accent takes, margins included. */
    abstract val width: Float

    /** Draws the accent centred at (x, y). */
    abstract fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint)
}

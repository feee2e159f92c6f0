// Stand-in for LightCalendarView's DotAccent (jp.co.recruit_mp.android.lightcalendarview.accent): a coloured dot under a day.
package jp.co.recruit_mp.android.lightcalendarview.accent

import android.graphics.Canvas
import android.graphics.Paint

class DotAccent(val radius: Float, val color: Int? = null, key: Any = Any()) : Accent(key) {
    override val width: Float
        get() = radius * 3

    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) {
        val old = paint.color
        if (color != null) paint.color = color
        canvas.drawCircle(x, y, radius, paint)
        paint.color = old
    }
}

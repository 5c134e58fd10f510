package com.belbero.monthlyactivity

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.mapping.ValueMapper
import java.util.Calendar

/**
 * A month as a calendar of square tiles, one a day, weeks in rows from Monday to Sunday; each
 * tile's colour is the colour evaluator's value for that day's count.
 */
class MonthlyActivityView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density

    /** The side of a tile in pixels. */
    var tileSize: Int = (32 * density).toInt()

    /** The gap between tiles in pixels. */
    var tileSpacing: Int = (4 * density).toInt()

    private var colorEvaluator: ValueMapper? = null
    private var data: Map<Int, Int> = emptyMap()
    private var firstColumn = 0
    private var daysInMonth = 0
    private var onTileClick: ((column: Int, row: Int, day: Int) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColorEvaluator(evaluator: ValueMapper) {
        colorEvaluator = evaluator
        invalidate()
    }

    /**
     * Shows [month] (0 for January) of [year], with [data] mapping a day of the month to its count.
     */
    fun setData(year: Int, month: Int, data: Map<Int, Int>) {
        val calendar = Calendar.getInstance().apply { set(year, month, 1) }
        // Monday is column 0.
        firstColumn = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        this.data = data
        requestLayout()
        invalidate()
    }

    /**
     * [listener] gets the tapped tile's column and row and its day of the month.
     */
    fun setOnTileClickListener(listener: (column: Int, row: Int, day: Int) -> Unit) {
        onTileClick = listener
    }

    private val rows get() = (firstColumn + daysInMonth + 6) / 7

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(7 * tileSize + 6 * tileSpacing, widthMeasureSpec),
            resolveSize(rows * tileSize + (rows - 1).coerceAtLeast(0) * tileSpacing, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (day in 1..daysInMonth) {
            val cell = firstColumn + day - 1
            val left = (cell % 7) * (tileSize + tileSpacing).toFloat()
            val top = (cell / 7) * (tileSize + tileSpacing).toFloat()
            paint.color = colorEvaluator?.lookup(data[day] ?: 0) ?: Color.LTGRAY
            canvas.drawRect(left, top, left + tileSize, top + tileSize, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) return true
        if (event.action != MotionEvent.ACTION_UP) return super.onTouchEvent(event)
        val column = (event.x / (tileSize + tileSpacing)).toInt()
        val row = (event.y / (tileSize + tileSpacing)).toInt()
        val day = row * 7 + column - firstColumn + 1
        if (column in 0..6 && day in 1..daysInMonth) {
            performClick()
            onTileClick?.invoke(column, row, day)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}

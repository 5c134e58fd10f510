package app.chart

import android.view.View
import android.widget.LinearLayout

/**
 * Replaces the rows of [view] with one row per item of [data]: each row is made by
 * [itemViewSupplier], filled by [itemViewConsumer] with its position and item, and added in order.
 */
fun <T> bindRows(
    view: LinearLayout,
    data: List<T>,
    itemViewSupplier: () -> View,
    itemViewConsumer: (View, Int, T) -> Unit
) {
    view.removeAllViews()
    data.forEachIndexed { position, item ->
        val row = itemViewSupplier()
        itemViewConsumer(row, position, item)
        view.addView(row)
    }
}

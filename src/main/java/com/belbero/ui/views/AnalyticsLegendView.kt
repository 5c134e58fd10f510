/*
 * Renders a vertical legend where each row shows a colored icon, a title and a description. The
 * outer LinearLayout holds only LegendItemView rows. setLegend creates, updates or removes these
 * rows so their number matches the list it is given. Each row looks up its child views by id every
 * time one of its properties is read or written.
 */
package com.belbero.ui.views

import android.animation.LayoutTransition
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import lk.LegendItemIds
import lk.LegendItemLayout

class AnalyticsLegendView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Plain data for one row. A null color hides the row's icon instead of tinting it.
     */
    class LegendItem(
        val title: String,
        val description: String,
        val color: Int?
    )

    class LegendItemView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr) {

        init {
            inflate(context, LegendItemLayout.ITEM, this)
            // Padding is converted from dp: 8dp top and bottom, 16dp at start and end. On a
            // density of 2 these become 16px and 32px.
            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                context.resources.displayMetrics
            ).toInt()
            val paddingHorizontal = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                context.resources.displayMetrics
            ).toInt()
            setPaddingRelative(paddingHorizontal, padding, paddingHorizontal, padding)
        }

        var title: CharSequence
            get() = findViewById<TextView>(LegendItemIds.TITLE).text
            set(value) { findViewById<TextView>(LegendItemIds.TITLE).text = value }

        var description: CharSequence
            get() = findViewById<TextView>(LegendItemIds.DESCRIPTION).text
            set(value) { findViewById<TextView>(LegendItemIds.DESCRIPTION).text = value }

        /**
         * The getter reads the tint's default color, so it returns null after a null color was
         * set.
         */
        var color: Int?
            get() = findViewById<View>(LegendItemIds.ICON)
                .backgroundTintList?.defaultColor
            set(value) {
                val iconView = findViewById<View>(LegendItemIds.ICON)
                iconView.backgroundTintList = value?.let { ColorStateList.valueOf(it) }
                iconView.visibility = if (value == null) View.GONE else View.VISIBLE
            }
    }

    init {
        // The LayoutTransition animates rows as setLegend adds or removes them.
        layoutTransition = LayoutTransition()
        orientation = VERTICAL
    }

    /**
     * Existing rows are reused. With 5 rows and 3 items, rows 3 and 4 are removed and rows 0 to 2
     * are updated. With 2 rows and 4 items, both rows are updated and items 2 and 3 get new rows.
     * Every child must be a LegendItemView, or the cast below throws.
     */
    fun setLegend(legend: List<LegendItem>) {
        val currentCount = childCount
        val newCount = legend.size
        if (newCount < currentCount) {
            // Extra rows are removed before the update loop. That loop indexes legend by child
            // position and would otherwise run past the end of the list.
            removeViews(newCount, currentCount - newCount)
        }
        children.forEachIndexed { index, child ->
            val view = (child as LegendItemView)
            view.title = legend[index].title
            view.description = legend[index].description
            view.color = legend[index].color
        }
        // childCount now equals the number of rows already updated, so drop skips exactly those
        // items.
        legend.drop(childCount).forEach { item ->
            val itemView = LegendItemView(context).apply {
                title = item.title
                description = item.description
                color = item.color
            }
            addView(itemView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}

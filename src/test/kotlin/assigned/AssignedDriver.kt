package assigned

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.AssignedUsersItem
import co.quateto.gap.AppDriver

/** The row of a [holder]-type list that shows [text], scrolling the lists until it shows. */
internal fun AppDriver.row(text: String, holder: Class<*>): View = waitFor("row '$text'") {
    rowOrNull(text, holder) ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
}

internal fun AppDriver.rowOrNull(text: String, holder: Class<*>): View? =
    views().filter { it is TextView && it.isShown && it.text.toString() == text }
        .map { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
        .firstOrNull { row -> row != null && (row.parent as RecyclerView).getChildViewHolder(row).javaClass == holder }

/** Taps the assignees (members) row of a card or form, which opens their list. */
internal fun AppDriver.tapAssignedRow(what: String) {
    waitFor(what) {
        views().filterIsInstance<RecyclerView>().filter { it.isShown }.flatMap { rows ->
            (0 until rows.childCount).map { rows.getChildViewHolder(rows.getChildAt(it)) }
        }.firstOrNull { it is AssignedUsersItem.AssignedHolder }
    }.itemView.performClick()
    idle()
}

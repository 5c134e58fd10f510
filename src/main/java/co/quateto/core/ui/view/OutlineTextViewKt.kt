/*
 * Feeds each string from a flow into an OutlineTextView's text through the binder.
 */
@file:JvmName("OutlineTextViewKt")

package co.quateto.core.ui.view

import app.ui.binding.ViewBinder
import kotlinx.coroutines.flow.Flow

fun ViewBinder<OutlineTextView>.text(flow: Flow<String>) {
    collectFlow(flow) { view.setText(it) }
}

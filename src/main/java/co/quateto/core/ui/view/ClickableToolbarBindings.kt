package co.quateto.core.ui.view

import app.ui.binding.CoroutineViewBinder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Shows each title of [title] in the toolbar's title block. */
fun CoroutineViewBinder<ClickableToolbarView>.bindTitle(title: Flow<CharSequence>) =
    collectFlow(title) { view.setTitle(it.toString()) }

/** Shows each subtitle of [subtitle]; an empty one hides the line. */
fun CoroutineViewBinder<ClickableToolbarView>.bindSubtitle(subtitle: Flow<CharSequence?>) =
    collectFlow(subtitle) { view.setSubtitle(it?.toString()?.takeIf(String::isNotEmpty)) }

/** The title block takes taps while [clickable] says so. */
fun CoroutineViewBinder<ClickableToolbarView>.bindClickable(clickable: Flow<Boolean>) =
    collectFlow(clickable) { view.setViewClickable(it) }

/** A tap on the title block runs [block] in the binder's scope. */
fun CoroutineViewBinder<ClickableToolbarView>.setOnContentClickListener(block: suspend () -> Unit) =
    view.setOnClick { binderScope.launch { block() } }

/** A long press on the title block runs [block] in the binder's scope. */
fun CoroutineViewBinder<ClickableToolbarView>.setOnContentLongClickListener(block: suspend () -> Unit) =
    view.setOnLongClick { binderScope.launch { block() } }

/*
 * Lets a CoroutineViewBinder drive a ClickableToolbarView: flows feed the toolbar's displayed text
 * and clickable state through collectFlow, and listener helpers route taps to handlers. Content
 * clicks and long clicks each start a fresh coroutine in binderScope, so handlers may suspend and
 * rapid taps can overlap. The icon click instead runs its plain block directly on the listener
 * call.
 */
@file:JvmName("ClickableToolbarViewKt")

package co.quateto.core.ui.view

import app.ui.binding.CoroutineViewBinder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A null value is passed straight to setBadge, so the view decides what a missing badge looks
 * like.
 */
fun CoroutineViewBinder<ClickableToolbarView>.badge(flow: Flow<String?>) {
    collectFlow(flow) { view.setBadge(it) }
}

fun CoroutineViewBinder<ClickableToolbarView>.clickable(flow: Flow<Boolean>) {
    collectFlow(flow) { view.setViewClickable(it) }
}

// Each click launches block in the binder's scope.
fun CoroutineViewBinder<ClickableToolbarView>.onContentClick(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend () -> Unit
) {
    view.setOnClick {
        // The optional context is combined with binderScope's own for each job, for example to
        // pick a dispatcher.
        binderScope.launch(context) {
            block()
        }
    }
}

// A click on the toolbar's icon runs block.
fun CoroutineViewBinder<ClickableToolbarView>.onActionClick(block: () -> Unit) {
    view.setOnActionClick(block)
}

// Each long click launches block in the binder's scope.
fun CoroutineViewBinder<ClickableToolbarView>.onContentLongClick(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend () -> Unit
) {
    view.setOnLongClick {
        binderScope.launch(context) {
            block()
        }
    }
}

fun CoroutineViewBinder<ClickableToolbarView>.subtitle(flow: Flow<String>) {
    collectFlow(flow) { view.setSubtitle(it) }
}

fun CoroutineViewBinder<ClickableToolbarView>.title(flow: Flow<String>) {
    collectFlow(flow) { view.setTitle(it) }
}

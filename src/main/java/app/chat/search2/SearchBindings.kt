package app.chat.search2

import app.ui.binding.CoroutineViewBinder
import app.ui.binding.text
import kotlinx.coroutines.CoroutineScope

/** The scope this binder's collections run in. */
internal val CoroutineViewBinder<*>.coroutineScope: CoroutineScope get() = binderScope

/** The app's event bus, on which a selection's events (a message to scroll to ...) go out. */
internal val app.selection.UserSelectionRequest.bus: app.events.EventBus get() = app.events.EventBus

/** Runs [handler] on a tap on a row; it returns whether the tap was handled. */
internal fun <Item : com.mikepenz.fastadapter.GenericItem> com.mikepenz.fastadapter.FastAdapter<Item>.setClickHandler(
    handler: (android.view.View?, com.mikepenz.fastadapter.IAdapter<Item>, Item, Int) -> Boolean,
) {
    onClickListener = handler
}


/**
 * Shows each text of [flow] in the field; with [updateIncomingText] the field's edits go back into
 * [flow] too (when it is a MutableStateFlow).
 */
internal fun <V : android.widget.TextView> CoroutineViewBinder<V>.text(
    flow: kotlinx.coroutines.flow.Flow<CharSequence?>,
    updateIncomingText: Boolean,
): Unit = text(view, flow, isTwoWay = updateIncomingText)

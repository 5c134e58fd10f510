package app.input

import androidx.annotation.DrawableRes
import app.carousel.bindCustomButton
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.text
import co.quateto.messenger.view.MessageInputView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Binds the input's text both ways to [text] (what the user types is written back), its hint to
 * [hint], and whether it takes typing to [enabled].
 */
fun CoroutineViewBinder<MessageInputView>.bindInputText(
    text: MutableStateFlow<String>,
    hint: Flow<String>,
    enabled: Flow<Boolean>
) {
    text(view.messageInput, text, true)
    collectFlow(hint) { view.messageInput.hint = it }
    collectFlow(enabled) { view.messageInput.isEnabled = it }
}

/**
 * A checkable button beside the input: shown while [visible], checked at first as [isChecked]
 * says; each tap toggles it and runs [onClick].
 */
fun CoroutineViewBinder<MessageInputView>.addToggleButton(
    @DrawableRes icon: Int,
    visible: Flow<Boolean>,
    isChecked: () -> Boolean,
    onClick: suspend () -> Unit
) {
    bindCustomButton(icon, visible, { button -> button.isCheckable = true; button.isChecked = isChecked() }) {
        onClick()
    }
}

/**
 * The tools panel under the input: it closes ([onClose]) once files are attached, since the panel
 * and the attachment strip share the place.
 */
fun CoroutineViewBinder<MessageInputView>.bindToolsPanel(
    expanded: MutableStateFlow<Boolean>,
    hasAttachments: Flow<Boolean>,
    onClose: () -> Unit
) {
    collectFlow(combine(expanded, hasAttachments) { open, attached -> open && attached }) { close ->
        if (close) onClose()
    }
}

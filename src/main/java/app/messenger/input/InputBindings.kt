package app.messenger.input

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.widget.doAfterTextChanged
import app.ui.binding.CoroutineViewBinder
import co.quateto.messenger.view.MessageInputView
import com.belbero.model.message.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The input's text both ways: typing writes [text], a new [text] value is shown; the field takes
 * typing only while [enabled] says so and is marked activated while a message is being edited.
 */
fun CoroutineViewBinder<MessageInputView>.bindText(
    text: MutableStateFlow<String>,
    enabled: Flow<Boolean>,
    isEditing: Flow<Boolean>
) {
    view.input.doAfterTextChanged { text.value = it?.toString().orEmpty() }
    collectFlow(text) { value -> if (view.input.text.toString() != value) view.input.setText(value) }
    collectFlow(enabled) { view.input.isEnabled = it }
    collectFlow(isEditing) { view.isActivated = it }
}

/** Runs [block] with each text that editing puts into the input. */
fun CoroutineViewBinder<MessageInputView>.onEditEvent(texts: Flow<String>, block: (String) -> Unit) =
    collectFlow(texts) { block(it) }

/**
 * An icon button beside the input, shown while [visible] says so; a tap runs [beforeClick] and
 * then [onClick] in the binder's scope.
 */
fun CoroutineViewBinder<MessageInputView>.bindActionButton(
    iconRes: Int,
    visible: Flow<Boolean>,
    beforeClick: () -> Unit,
    onClick: suspend () -> Unit
) {
    val button = view.addIconButton(iconRes)
    collectFlow(visible) { button.visibility = if (it) View.VISIBLE else View.GONE }
    button.setOnClickListener {
        beforeClick()
        binderScope.launch { onClick() }
    }
}

/** Puts [header] right above the input. */
fun CoroutineViewBinder<MessageInputView>.addHeaderView(header: View) {
    val parent = view.parent as? ViewGroup ?: return
    parent.addView(header, parent.indexOfChild(view))
}

/** The text of the message being edited shows above the input; null hides it. */
fun CoroutineViewBinder<MessageInputView>.bindEditPreview(message: Flow<Message?>) =
    collectFlow(message) {
        view.additionalTextView.visibility = if (it != null) View.VISIBLE else View.GONE
        view.additionalTextView.text = it?.content
    }

/**
 * Pasted or dropped content: the parts with a URI go to [onUris]; text and the rest are left to
 * the field.
 */
class RichContentListener(private val onUris: (List<Uri>) -> Unit) : OnReceiveContentListener {

    override fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? {
        val split = payload.partition { it.uri != null }
        val uris = split.first?.clip?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } }
        if (!uris.isNullOrEmpty()) onUris(uris)
        return split.second
    }

    companion object {
        val MIME_TYPES = arrayOf("image/*", "video/*", "application/*")
    }
}

/*
 * Builds a chat input bar by inflating a layout into this ConstraintLayout and binding its button
 * row, attach and send buttons, message field and extra text view. Callers may append views to the
 * row with a 4 dp start margin. They may also observe a state flow that turns true whenever the
 * text is null or blank after an edit.
 */
package co.quateto.messenger.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import app.ui4.showKeyboard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import messenger.IdRes
import messenger.IntRes
import app.ui.dpToPx

class MessageInputView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    internal val buttonsLayout: LinearLayout
    internal val attachButton: MaterialButton
    internal val sendButton: MaterialButton
    internal val messageInput: MessageEditText
    internal val additionalTextView: TextView
    val input: EditText get() = messageInput
    /**
     * Starts true and changes only after an edit, so text set by the layout still reads as empty
     * until edited.
     */
    private val emptyState = MutableStateFlow(true)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    fun addIconButton(
        iconRes: Int
    ): MaterialButton {
        // attachToRoot is false, so inflate returns the button itself with layout params built for
        // buttonsLayout, which the cast below relies on.
        val materialButton = LayoutInflater.from(context).inflate(IntRes.message_input_button, buttonsLayout, false) as MaterialButton
        materialButton.setIconResource(iconRes)
        buttonsLayout.addView(materialButton)
        val layoutParams = materialButton.layoutParams as MarginLayoutParams
        layoutParams.marginStart = dpToPx(4)
        materialButton.layoutParams = layoutParams
        return materialButton
    }
    fun addToButtonsLayout(view: View) {
        buttonsLayout.addView(view)
        // Read after addView, which gives a view without params the layout's defaults; the cast
        // needs them to be MarginLayoutParams.
        val layoutParams = view.layoutParams as MarginLayoutParams
        layoutParams.marginStart = dpToPx(4)
        view.layoutParams = layoutParams
    }
    fun focusInputAtEnd() {
        // Runs 100 ms later on the field's queue, then moves the caret to the end, or to 0 for
        // null text.
        messageInput.postDelayed(
            {
                messageInput.showKeyboard()
                messageInput.setSelection(messageInput.text?.length ?: 0)
            }, 100L
        )
    }
    fun observeEmptyState(): Flow<Boolean> = emptyState
    init {
        val root = inflate(context, IntRes.message_input_view, this)
        buttonsLayout = root.findViewById<LinearLayout>(IdRes.buttonsLayout)
        attachButton = root.findViewById<MaterialButton>(IdRes.attachButton)
        sendButton = root.findViewById<MaterialButton>(IdRes.sendButton)
        messageInput = root.findViewById<MessageEditText>(IdRes.messageInput)
        additionalTextView = root.findViewById<TextView>(IdRes.additionalTextView)
        setPadding(dpToPx(8), 0, dpToPx(8), 0)
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                emptyState.value = s.isNullOrBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }
}

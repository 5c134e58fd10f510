/*
 * Extends an AppCompat edit text to report the @mention or #hashtag word at the caret through
 * onMeta. A text watcher calls parseMention at each edit's start offset, or sends null when the
 * edit touches a space. A click with a collapsed selection does the same at the caret.
 * parseMention cuts out the space-delimited word around the offset and tags it by its first
 * character. The view keeps itself as its only click listener.
 */
package co.quateto.messenger.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import chat.component.MetaText
import messenger.LayoutIds

class MessageEditText(
    context: Context,
    attrs: AttributeSet? = null,
    style: Int = LayoutIds.messageEditTextStyle
) : AppCompatEditText(context, attrs, style), View.OnClickListener {

    var onMeta: ((MetaText?) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, LayoutIds.messageEditTextStyle)

    private fun parseMention(text: CharSequence?, initialOffset: Int): MetaText? {
        if (text == null) {
            return null
        }

        // Bounds of the space-delimited word around the offset
        val delta = text.subSequence(0, initialOffset).lastIndexOf(' ')
        val meta = text.indexOf(' ', initialOffset).takeIf { it != -1 } ?: text.length
        val startRange = if (delta != -1) delta + 1 else 0
        val word = text.substring(startRange..meta - 1)

        return when {
            word.isEmpty() -> null
            word[0] == '@' -> MetaText.MentionText(word.substring(1), startRange)
            word[0] == '#' -> MetaText.HashtagText(word.substring(1), startRange)
            else -> null
        }
    }

    init {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    // An inserted space ends the current word, so no meta is reported then
                    if (sequence.isNotEmpty() &&
                        !(count > 0 && sequence.getOrNull(start) == ' ') &&
                        !(count > 0 && sequence.getOrNull(start + count - 1) == ' ') &&
                        !(count > 1 && sequence.getOrNull(start + count) == ' ')
                    ) {
                        onMeta?.invoke(parseMention(sequence, start))
                    } else {
                        onMeta?.invoke(null)
                    }
                } catch (cause: Exception) {
                    // Any exception from parsing or from the callback is printed and swallowed, so
                    // typing goes on.
                    cause.printStackTrace()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view === this) {
            val offset = selectionStart
            if (offset == selectionEnd && length() >= offset) {
                onMeta?.invoke(parseMention(text, offset))
            }
        }
    }

    /**
     * Drops every listener other than this view, so onClick keeps running the caret check.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        if (listener === this) {
            super.setOnClickListener(listener)
        }
    }
}

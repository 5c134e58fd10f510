/*
 * Models a typed mention or hashtag by its prefix, body and start offset in the text. It can swap
 * that token in an Editable for a chosen value.
 */
package chat.component

import android.text.Editable
import android.text.Selection

sealed class MetaText(
    val prefix: String,
    val body: String,
    val start: Int,
) {

    class MentionText(value: String, start: Int) : MetaText("@", value, start)

    class HashtagText(value: String, start: Int) : MetaText("#", value, start)

    override fun toString(): String {
        return "MetaText($prefix$body)"
    }

    fun replaceBody(editable: Editable, newValue: String) {
        val value = prefix + body

        // This bounds check keeps subSequence from going past the end of shorter text.
        if (start + value.length > editable.length) return
        val actualValue = editable.subSequence(start, start + value.length).toString()
        // If the text at start no longer matches prefix plus body, the edit is skipped and the
        // editable is left untouched.
        if (actualValue != value) return

        val hasTrailingSpace = editable.getOrNull(start + value.length) == ' '

        val spaceShift = if (hasTrailingSpace) 1 else 0

        // Example: "@al" at 5 with "alice" and no space after it gives "@alice ", replacing 5..8,
        // and the cursor lands at 12. If a space already follows, "@alice" is written instead, and
        // spaceShift still puts the cursor at 12, after that space.
        val v = StringBuilder().apply {
            append(prefix)
            append(newValue)
            if (hasTrailingSpace.not()) append(' ')
        }.toString()

        editable.replace(start, start + value.length, v)
        Selection.setSelection(editable, start + v.length + spaceShift)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MetaText) return false

        if (prefix != other.prefix) return false

        if (body != other.body) return false

        return start == other.start
    }

    override fun hashCode(): Int {
        // The hash uses the same three fields as equals, so tokens that are equal always hash
        // alike.
        var r = prefix.hashCode()
        r = 31 * r + body.hashCode()
        r = 31 * r + start
        return r
    }

    /** Puts the chosen user's [nickname] in place of the typed mention. */
    fun insertMention(editable: Editable, nickname: String) = replaceBody(editable, nickname)

    /** Puts the chosen [tagName] in place of the typed hashtag. */
    fun insertHashtag(editable: Editable, tagName: String) = replaceBody(editable, tagName)
}

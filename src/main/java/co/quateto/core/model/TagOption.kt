/*
 * Filter choice of either one Tag or all tags, compared by tag id rather than object identity.
 */
package co.quateto.core.model

import androidx.annotation.StringRes
import app.res.StringIds
import com.belbero.model.tag.Tag

sealed class TagOption {
    class Selected(val tag: Tag) : TagOption()
    class All(@StringRes val titleRes: Int) : TagOption()
    companion object {
        val all = All(StringIds.all)
    }

    /**
     * Any two All values are equal whatever their titleRes; Selected values match when tag ids
     * match.
     */
    override fun equals(other: Any?): Boolean {
        return (other is All && this is All)
            || (other is Selected && this is Selected && other.tag.id == this.tag.id)
    }

    /**
     * Agrees with equals: every All hashes to 0.
     */
    override fun hashCode(): Int = when (this) {
        is All -> 0
        is Selected -> tag.id.hashCode()
    }
}

/*
 * Builds one row whose text holds a bold, tappable phrase for configuring the fields of one
 * EntityType. create builds the styled text once, and the holder only assigns it on bind. The
 * phrase carries a URL span of the form configure:NAME. A CustomEventHook from createLinkHandler
 * attaches EntityTextLinkClickListener to each such row. That listener parses NAME back into an
 * EntityType and passes it to the caller's callback.
 */
package app.feed.item

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.items3.DecoratedItem
import app.ui.NoUnderlineUrlSpan
import co.quateto.core.ui.view.LinkifyTextView
import com.belbero.model.properties.EntityType
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook

class EntityFieldsItem(
    private val entityType: EntityType,
    private val spannedText: Spanned,
) : DecoratedItem<EntityFieldsItem.EntityFieldsViewHolder>() {
    override val type: Int get() = R.id.entity_fields_item

    override val layoutRes: Int get() = R.layout.item_entity_fields

    override fun getViewHolder(v: View) = EntityFieldsViewHolder(v)

    companion object {
        fun create(
            context: Context,
            entityType: EntityType,
        ): EntityFieldsItem {
            val sb = SpannableStringBuilder()

            val formatStr = context.getString(R.string.configure_entity_fields_linked)
            // The linked phrase goes into the outer string as its format argument. The phrase that
            // indexOf finds next is therefore the text to style.
            val formatArg = context.getString(R.string.configure_entity_fields, formatStr)
            sb.append(formatArg)

            val linkText = formatStr
            // indexOf finds the first occurrence. Both spans below cover exactly the range from
            // index to index plus the phrase length.
            val index = sb.indexOf(linkText)
            val linkTextLength = linkText.length

            sb.setSpan(
                NoUnderlineUrlSpan("configure:${entityType.name}"),
                index,
                index + linkTextLength,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )

            sb.setSpan(
                StyleSpan(Typeface.BOLD),
                index,
                index + linkTextLength,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )

            // Freezes the builder into an immutable copy that every bind can reuse.
            val spannedText = SpannedString(sb)

            return EntityFieldsItem(entityType, spannedText).apply {
                backgroundColor(R.color.background_secondary)
                setTopOffset(16).setBottomOffset(16)
            }
        }

        fun createLinkHandler(
            openEntityFields: (EntityType) -> Unit
        ): CustomEventHook<DecoratedItem<*>> =
            EntityFieldsLinkHandler(
                openEntityFields
            )

        private class EntityFieldsLinkHandler(
            private val openEntityFields: ((EntityType) -> Unit),
        ) : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // Matches the exact holder class, so other rows get no hook. The returned itemView
                // is the LinkifyTextView itself.
                return if (viewHolder.javaClass == EntityFieldsViewHolder::class.java) {
                    (viewHolder as EntityFieldsViewHolder).itemView
                } else {
                    null
                }
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                with(viewHolder as EntityFieldsViewHolder) {
                    textView.setOnLinkClickListener(
                        EntityTextLinkClickListener(openEntityFields),
                    )
                }
            }
        }

        private class EntityTextLinkClickListener(
            private val openEntityFields: ((EntityType) -> Unit),
        ) : LinkifyTextView.OnLinkClickListener {
            override fun onLinkClick(
                view: TextView,
                subject: String,
            ): Boolean {
                // Strips the prefix and maps the rest to an enum constant by name. A name that is
                // not an EntityType makes enumValueOf throw, and runCatching swallows that, so
                // nothing opens.
                if (subject.startsWith("configure:")) {
                    runCatching {
                        openEntityFields.invoke(
                            enumValueOf<EntityType>(
                                subject.substringAfter("configure:"),
                            ),
                        )
                    }
                }

                // true is returned for every subject, including subjects without the prefix.
                return true
            }
        }
    }

    class EntityFieldsViewHolder(itemView: View) : FastAdapter.ViewHolder<EntityFieldsItem>(itemView) {
        /**
         * The layout's root view is the LinkifyTextView itself, so the cast works directly on
         * itemView.
         */
        val textView = (itemView as LinkifyTextView)

        override fun unbindView(item: EntityFieldsItem) { }

        override fun bindView(
            item: EntityFieldsItem,
            payloads: List<Any>,
        ) {
            textView.text =
                item.spannedText
        }
    }
}

/*
 * Plain text row showing the placeholder string in its own colour, built on TextItem.
 */
package app.fields.editing

import android.content.Context
import app.R
import app.feed.item.TextItem

class CustomFieldsPlaceholderItem(
    context: Context
) : TextItem(
    text = context.getString(R.string.custom_fields_placeholder),
    textColor = R.color.custom_fields_placeholder
)

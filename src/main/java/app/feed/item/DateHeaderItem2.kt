package app.feed.item

import android.content.Context
import org.joda.time.LocalDate
import res.ItemTypeIds
import app.res.StringIds

class DateHeaderItem2(val title : CharSequence, val date : LocalDate) : ActionItem()
{

    override fun getType(): Int {
        return ItemTypeIds.DATE_HEADER_TYPE
    }

    /**
     * The action label is a string resource id shared by every date header.
     */
    override fun getActionText(): Int {
        return StringIds.DATE_HEADER_ACTION
    }
    /**
     * The title is returned as given, with no lookup through ctx.
     */
    override fun getTitle(ctx: Context): CharSequence {
        return title
    }
}

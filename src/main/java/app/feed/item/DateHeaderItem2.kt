/*
 * A feed header row that holds a date and a ready-made title. Its type and action text come from
 * fixed resource ids, and title returns the stored text whatever context it is given.
 */
package app.feed.item

import android.content.Context
import org.joda.time.LocalDate
import res.ItemTypeIds
import app.res.StringIds

class DateHeaderItem2(val title : CharSequence, val date : LocalDate) : ActionItem()
{

    override val type: Int
        get() = ItemTypeIds.DATE_HEADER_TYPE

    override val actionText: Int
        get() = StringIds.DATE_HEADER_ACTION
    override fun title(ctx: Context): CharSequence {
        return title
    }
}

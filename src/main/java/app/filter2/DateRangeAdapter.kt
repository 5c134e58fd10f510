/*
 * Lists date ranges, defaulting to the compact set, and shows each one by its title resource
 * string.
 */
package app.filter2

import android.content.Context

class DateRangeAdapter(
  values: Array<DateRange> = DateRange.compactPeriods()
) : ArrayTextAdapter<DateRange>(values) {
  
  override fun formatItem(
      item: DateRange,
      context: Context,
      inMainView: Boolean
  ): String {
    return context.getString(item.titleRes)
  }
}

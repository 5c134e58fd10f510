/*
 * A HeaderItem that also holds a DateTime alongside its title.
 */
package app.feed.item

import org.joda.time.DateTime

class DateHeaderItem(private val dateTime: DateTime, title: CharSequence) : HeaderItem(title)

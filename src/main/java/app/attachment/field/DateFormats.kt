/*
 * Shared Joda formatter for day.month.four-digit-year text, used to print and parse date fields.
 */
package app.attachment.field

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

val formatter: DateTimeFormatter = DateTimeFormat.forPattern("dd.MM.yyyy")

/*
 * Each converter pair is symmetric and passes null through unchanged.
 */
package app.chats.converter

import androidx.room.TypeConverter
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Type converters for DateTime values and comma-separated ID lists.
 */
class Converters {
    @TypeConverter
    fun formatDateTime(dateTime: DateTime?) = dateTime?.toString()

    @TypeConverter
    fun parseDateTime(dateTime: String?) = dateTime?.let { DateTime.parse(it).withZone(DateTimeZone.getDefault()) }

    @TypeConverter
    fun joinIds(idList: IdList?) = idList?.ids?.joinToString(",")

    @TypeConverter
    fun splitIds(idListString: String?) = idListString?.split(",")?.mapNotNull { it.toLongOrNull() }?.let { IdList(it) }
}

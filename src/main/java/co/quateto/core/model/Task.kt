/*
 * Models a task read from JSON and derives its state and display text from its due and done times.
 * kotlinx.serialization maps the snake_case keys onto the fields. The Joda DateTime fields are
 * marked contextual, so they are read by whatever serializer the Json instance supplies. The
 * instance formatter delegates to the companion's static formatter and then lowercases the result.
 */
package co.quateto.core.model

import android.content.Context
import app.res.StringIds
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import java.util.Locale

@Serializable
data class Task(
    val id: Long,
    val content: String,
    val priority: Priority? = null,
    @SerialName("due_at")
    @Contextual
    val dueAt: DateTime? = null,
    @SerialName("done_at")
    @Contextual
    val doneAt: DateTime? = null,
    val user: User,
    val performer: User? = null,
    val performers: List<User> = emptyList(),
    @SerialName("chat_id")
    val chatId: Long? = null,
    @SerialName("chat_name")
    val chatName: String? = null,
    @SerialName("chat_type")
    val chatType: SubTypeChat? = null,
    @SerialName("client_id")
    val clientId: Long? = null,
    @SerialName("client_full_name")
    val clientFullName: String? = null,
    val permissions: TaskPermissions? = null,
    val kind: TaskKind? = null,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = emptyList()
) {
    /**
     * Lowercases the whole output, so localized words and weekday names come out in lower case
     * too.
     */
    fun formattedDueAt(context: Context): String? =
        formattedDueAt(dueAt, context)?.lowercase(Locale.getDefault())

    /**
     * Permissions that are null give false, and so does a task that has been completed.
     */
    val editable get() = permissions?.all == true && doneAt == null

    val status get() = if (doneAt != null) TaskStatus.DONE else TaskStatus.UNDONE

    /**
     * A task due today counts as actual even if it is already done, because isForToday never
     * checks doneAt.
     */
    val isActual get() = isOverdue || isForToday
    /**
     * Compares full instants, so a task due earlier today is both overdue and for today.
     */
    val isOverdue get() = doneAt == null && (dueAt?.isBeforeNow ?: false)
    val isForToday get() = dueAt?.toLocalDate() == LocalDate.now()

    companion object {
        @JvmStatic
        fun formattedDueAt(dueAt: DateTime?, context: Context): String? {
            if (dueAt == null) return null

            val pattern = StringBuilder()

            val currentDate = LocalDate.now()
            val dueAtDate = dueAt.toLocalDate()

            // Negative for past dates: a task due yesterday gives -1 and one due in three days
            // gives 3.
            val days = Days.daysBetween(currentDate, dueAtDate).days

            if (days < -1 && dueAtDate.year != currentDate.year) {
                pattern.append("dd.MM.yyyy")
            } else if (days < -1 && dueAtDate.year == currentDate.year) {
                pattern.append("dd.MM")
            } else if (days == -1) {
                // Single quotes make Joda print the localized word literally instead of reading
                // its letters as pattern symbols.
                pattern
                    .append("'")
                    .append(context.getString(StringIds.yesterday))
                    .append("'")
            } else if (days == 0) {
                pattern
                    .append("'")
                    .append(context.getString(StringIds.today))
                    .append("'")
            } else if (days == 1) {
                pattern
                    .append("'")
                    .append(context.getString(StringIds.tomorrow))
                    .append("'")
            } else if (days < 7) {
                // Days 2 to 6 show the short weekday name.
                pattern.append("EE")
            } else if (days >= 7 && dueAtDate.year == currentDate.year) {
                pattern.append("dd.MM")
            } else if (days >= 7 && dueAtDate.year != currentDate.year) {
                pattern.append("dd.MM.yyyy")
            }

            // The time of day is shown only when the seconds are zero
            if (dueAt.secondOfMinute == 0) {
                pattern.append(", HH:mm")
            }

            // Month and weekday names follow the device's default locale.
            return dueAt.toString(pattern.toString(), Locale.getDefault())
        }
    }
}

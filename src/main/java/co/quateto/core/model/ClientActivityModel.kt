/*
 * Wraps an email or a call as one activity item with a type tag and a timestamp, so mixed activity
 * can be ordered and grouped by day.
 */
package co.quateto.core.model

import com.belbero.model.call.Call
import com.belbero.model.email.Email
import org.joda.time.DateTime
import app.ui.DateFormatter

sealed class ClientActivityModel(@JvmField val type: String) {

    abstract val dateTime: DateTime

    /**
     * Emails are dated by delivery time and calls by creation time; DateFormatter compares the two
     * timestamps by day.
     */
    fun isSameDay(other: ClientActivityModel): Boolean {
        return DateFormatter.isSameDay(other.dateTime, dateTime)
    }

    class ClientEmailActivity(@JvmField val entity: Email) : ClientActivityModel("email") {
        override val dateTime: DateTime
            get() = entity.deliveredAt
    }

    class ClientCallActivity(@JvmField val entity: Call) : ClientActivityModel("call") {
        override val dateTime: DateTime
            get() = entity.createdAt
    }
}

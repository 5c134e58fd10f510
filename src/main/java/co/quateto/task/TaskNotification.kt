/*
 * Turns a task message's key-value data into a notification. fromData checks and copies the
 * fields, buildNotification renders them, and createContentIntent opens the main activity with the
 * task id.
 */
package co.quateto.task

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.notification.BaseNotificationBuilder
import app.parcel.TimestampHolder
import app.res.StringIds
import app.ui.isApi24
import co.quateto.core.MainActivity

class TaskNotification private constructor(
    private val taskId: Long,
    private val title: String?,
    private val text: String,
    private val linkUrl: String,
    private val headerText: String?): BaseNotificationBuilder() {

    companion object {

        /**
         * Returns null when task_id, text or link_url is missing, while title and header_text may
         * be absent. A task_id that is not a number throws NumberFormatException from toLong
         * rather than returning null.
         */
        fun fromData(data: Map<String, String>): TaskNotification? {
            return TaskNotification(
                taskId = data["task_id"]?.toLong() ?: return null,
                title = data["title"],
                text = data["text"] ?: return null,
                linkUrl = data["link_url"] ?: return null,
                headerText = data["header_text"]
            )
        }
    }

    override fun getChannelId(): String = "tasks"

    /**
     * Long.hashCode folds the high and low 32 bits together, so small ids map to themselves; for
     * example, 7 gives 7.
     */
    override fun getNotificationId(): Int = taskId.hashCode()

    override suspend fun buildNotification(context: Context): Notification {

        val builder = NotificationCompat.Builder(context, "TASK_CHANNEL").configureBuilder(context)

        // Falls back to the localized default title when the data had none.
        val titleText = title
            ?: context.getString(StringIds.task_notification_title)

        return builder
            .setContentTitle(titleText)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .apply {
                // From API 24 the header text goes into the sub-text slot; on older versions it
                // goes into content info.
                if (isApi24())
                    setSubText(headerText)
                else
                    setContentInfo(headerText)
            }
            .build()
    }

    override fun createContentIntent(context: Context): Intent {
        // Tapping the notification opens the main activity with the task id wrapped in a
        // TimestampHolder.
        return MainActivity.createIntent(
            context,
            TimestampHolder(taskId))
    }
}

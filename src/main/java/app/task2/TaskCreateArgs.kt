/*
 * Parcelable arguments for creating a task; ids and the due time default to -1 and content to
 * empty.
 */
package app.task2

import android.os.Parcel
import android.os.Parcelable

data class TaskCreateArgs(
    val chatId: Long = -1,
    val clientId: Long = -1,
    val dueAt: Long = -1,
    val content: String = "",
    val from: String? = null,
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Fields are written in a fixed order that createFromParcel reads back identically;
        // changing the order on one side breaks every later field.
        out.writeLong(chatId)
        out.writeLong(clientId)
        out.writeLong(dueAt)
        out.writeString(content)
        out.writeString(from)
    }
    companion object CREATOR : Parcelable.Creator<TaskCreateArgs> {
        override fun createFromParcel(parcel: Parcel): TaskCreateArgs {
            return TaskCreateArgs(
                chatId = parcel.readLong(),
                clientId = parcel.readLong(),
                dueAt = parcel.readLong(),
                content = parcel.readString()!!,
                from = parcel.readString(),
            )
        }
        override fun newArray(size: Int): Array<TaskCreateArgs?> = arrayOfNulls(size)
    }
}

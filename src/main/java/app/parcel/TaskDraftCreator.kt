/*
 * Reads the fields back in write order; the non-null assertion on content holds because
 * writeToParcel always writes a non-null string there.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable

internal class TaskDraftCreator : Parcelable.Creator<TaskDraft> {
    override fun createFromParcel(source: Parcel) = TaskDraft(
        source.readLong(),
        source.readLong(),
        source.readLong(),
        source.readString()!!,
        source.readString(),
    )

    override fun newArray(size: Int) = arrayOfNulls<TaskDraft>(size)
}

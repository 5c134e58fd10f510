/*
 * Deep-link target for task creation whose fields all default, so a bare task/create link gives -1
 * ids, empty content and no title.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class TaskDraft(
    val primaryId: Long = -1,
    val secondaryId: Long = -1,
    val tertiaryId: Long = -1,
    val content: String = "",
    val title: String? = null,
) : Deeplink, Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(primaryId)
        dest.writeLong(secondaryId)
        dest.writeLong(tertiaryId)
        // content is non-null here, which TaskDraftCreator relies on when it reads it back.
        dest.writeString(content)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskDraft> = TaskDraftCreator()
    }
}

package app.recording

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

/**
 * Opens the player for the recording of one call.
 */
class RecordingTarget(val callId: Long) : Deeplink {
    override fun describeContents() = 0

    /**
     * Only callId is written, and CREATOR reads exactly one long back, so both sides must change
     * together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(callId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecordingTarget> = object : Parcelable.Creator<RecordingTarget> {
            override fun createFromParcel(parcel: Parcel): RecordingTarget = RecordingTarget(parcel.readLong())
            override fun newArray(size: Int): Array<RecordingTarget?> = arrayOfNulls(size)
        }
    }
}

/**
 * The name the leads bridge uses for [RecordingTarget].
 */
typealias CallIdParcel = RecordingTarget

package deeplinks

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

/**
 * Opens the player for an audio file at [url] (PlayDialog plays it through UrlRecordDataProvider).
 */
class UrlDeeplink(val url: String) : Deeplink {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UrlDeeplink> = object : Parcelable.Creator<UrlDeeplink> {
            override fun createFromParcel(parcel: Parcel): UrlDeeplink = UrlDeeplink(parcel.readString().orEmpty())
            override fun newArray(size: Int): Array<UrlDeeplink?> = arrayOfNulls(size)
        }
    }
}

/**
 * The name PlayDialog uses for [app.recording.RecordingTarget]: the recording of one call.
 */
typealias CallDeeplink = app.recording.RecordingTarget

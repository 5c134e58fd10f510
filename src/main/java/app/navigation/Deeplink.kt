package app.navigation

import android.os.Parcelable

/**
 * Marker for a parcel that names a destination. [NavigatorRegistry] hands it to the
 * [DeeplinkNavigator] registered for its exact class.
 */
interface Deeplink : Parcelable

package co.quateto.core.util

/** The gallery's deeplink: chat id, message id, attachment id. */
typealias GalleryDeeplink = app.parcel.TripleLongParcel

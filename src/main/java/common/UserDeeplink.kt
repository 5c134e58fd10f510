package common

/** The link that opens a user's card ([app.parcel.IdHolder], which app.user2's navigator handles). */
typealias UserDeeplink = app.parcel.IdHolder

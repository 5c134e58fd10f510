package app.media

import android.net.Uri
import app.ui4.isGifUri

/** Whether [uri] names a GIF picture. */
fun isGifUri(uri: Uri): Boolean = uri.isGifUri()

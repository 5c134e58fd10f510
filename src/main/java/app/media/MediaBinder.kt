/*
 * A Binder that hands the media session token to bound clients, which build controllers from it.
 */
package app.media

import android.os.Binder
import android.support.v4.media.session.MediaSessionCompat

class MediaBinder(val sessionToken: MediaSessionCompat.Token) : Binder()

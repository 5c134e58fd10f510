/*
 * Return the PendingIntent mutability flag for the running API level, or 0 before M and S
 * respectively.
 */
package app.notification

import android.app.PendingIntent
import android.os.Build

fun getImmutableFlag(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_IMMUTABLE
    } else {
        0
    }
}

fun getMutableFlag(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_MUTABLE
    } else {
        0
    }
}

/*
 * Helpers for Android URIs: making a local file copy of content, classifying URIs, and opening web
 * links in a styled Custom Tab. copyToLocal decides whether a copy is needed and hands off to
 * copyToLocalInner. copyToLocalInner runs on the IO dispatcher, names the target with getFileName
 * and returns a file URI under the app's files directory. toHttpsUri normalises a link string, and
 * warmUpChrome binds to Chrome's Custom Tabs service so that it can be warmed up before
 * openInCustomTab launches a link.
 */
package app.ui4

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import app.res.CustomTabColors
import app.ui.ContextUtils
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the content into the app's files directory unless it is already a plain file URI. */
suspend fun Uri.copyToLocal(context: Context): Uri? {
    // A file URI without non-ASCII characters is used directly;
    // anything else is copied to local storage.
    if (!isFileUri() || nonAsciiPattern.containsMatchIn(toString())) {
        return copyToLocalInner(this, context)
    }
    return this
}
/**
 * Returns null when opening or copying throws IOException; the copy is written with MODE_PRIVATE,
 * replacing any existing file of the same name.
 */
private suspend fun copyToLocalInner(uri: Uri, context: Context): Uri? = withContext(Dispatchers.IO) {
    try {
        val stream = context.contentResolver.openInputStream(uri)
        val filename = uri.getFileName(context)
        stream?.use { inputStream ->
            context.openFileOutput(filename, Context.MODE_PRIVATE).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        Uri.fromFile(File(context.filesDir, filename))
    } catch (e: IOException) {
        null
    }
}
fun Uri.isFileUri(): Boolean =
    toString().startsWith("file://")
private val nonAsciiPattern = Regex("[^\\p{ASCII}]")
private fun Uri.getFileName(context: Context): String {
    // Keeps only the part of the last path segment before any slash, and falls back to a random
    // UUID when the URI has no path.
    val filename = lastPathSegment?.split("/")?.firstOrNull() ?: UUID.randomUUID().toString()
    val mimetype = MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(context.contentResolver.getType(this))
        ?: ""
    // Adds the extension for the resolver's MIME type unless the name already ends with it, e.g.
    // "photo" with image/jpeg becomes "photo.jpg", while "photo.jpg" stays unchanged.
    return if (!filename.endsWith(mimetype)) "${filename}.${mimetype}" else filename
}
fun Uri.isGifUri(): Boolean {
    val path = lastPathSegment ?: ""
    // The check is case-sensitive, so a segment ending in ".GIF" returns false.
    return path.endsWith(".gif")
}
fun Uri.openInCustomTab(context: Context) {
    val intent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(ContextUtils.getColor(CustomTabColors.toolbar, context))
            .setSecondaryToolbarColor(ContextUtils.getColor(CustomTabColors.secondaryToolbar, context)).build())
        .setCloseButtonPosition(CustomTabsIntent.CLOSE_BUTTON_POSITION_START)
        .setShowTitle(true)
        .build()
    intent.launchUrl(context, this)
}

/** Ensure that the thing is using https and not http  */
fun String.toHttpsUri(): Uri {
    return if (startsWith("https://")) Uri.parse(this)
    else Uri.parse("https://" + this.replace("http://", ""))
}

fun warmUpChrome(context: Context) {
    CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            // Warm-up is requested only after the service connection has been established.
            client.warmup(0)
        }
        override fun onServiceDisconnected(name: ComponentName) {
            // empty
        }
    })
}

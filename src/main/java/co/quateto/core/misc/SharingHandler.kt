/*
 * Converts incoming Android share intents into message content by copying shared streams into app
 * storage, and publishes chats as direct-share shortcuts. handleShareIntent reads the text extra
 * and single or multiple stream extras. setDirectTargets builds one long-lived shortcut per chat,
 * with an avatar loaded from the chat's image URL or drawn as a placeholder. It then replaces
 * every dynamic shortcut with the new set. Each shortcut's intent targets this package and carries
 * the chat id as its shortcut id.
 */
package co.quateto.core.misc

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import app.files.FileStorage
import logging.ThrowableLogger
import app.parcel.GlideHolder
import app.res.R
import app.ui.NumberFormatUtils
import co.quateto.core.model.Chat
import com.belbero.model.GlideImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

object SharingHandler {

    /**
     * Runs on the IO dispatcher because the Glide load blocks for up to 10 seconds. A blank URL or
     * any load failure, including a timeout, is logged where thrown and falls back to the
     * placeholder bitmap.
     */
    private suspend fun loadChatAvatar(context: Context, image: GlideImage): IconCompat {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val bitmap = try {
                    if (image.url.isBlank()) {
                        buildAvatarBitmap(context, image)
                    } else {
                        GlideHolder.avatarGlide
                            .load(image.url)
                            .submit()
                            .get(10, TimeUnit.SECONDS)
                    }
                } catch (t: Throwable) {
                    ThrowableLogger.log(t)
                    buildAvatarBitmap(context, image)
                }

                continuation.resume(IconCompat.createWithBitmap(bitmap))
            }
        }
    }

    /**
     * The same 72dp size goes to the placeholder drawable and to toBitmap, so the drawable is
     * rendered at its own size.
     */
    private fun buildAvatarBitmap(context: Context, image: GlideImage): Bitmap {
        return image.placeholder(context, NumberFormatUtils.dpToPx(72), NumberFormatUtils.dpToPx(72))
            .toBitmap(
                NumberFormatUtils.dpToPx(72),
                NumberFormatUtils.dpToPx(72),
                Bitmap.Config.ARGB_8888
            )
    }


    /**
     * The text and stream parts are checked independently, so a send with both yields a Text item
     * followed by a Files item.
     */
    suspend fun handleShareIntent(intent: Intent): List<MessageContent> {
        val files = mutableListOf<MessageContent>()

        if (intent.hasExtra(Intent.EXTRA_TEXT))
            files += MessageContent.Text(intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty())

        if (intent.action == Intent.ACTION_SEND && intent.hasExtra(Intent.EXTRA_STREAM)) {
            // For a single stream, a missing URI, unresolved display name or failed copy returns
            // early with only the text collected so far.
            val src = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return files
            val type = FileStorage.resolveDisplayName(src) ?: return files
            val copied = FileStorage.copyFile(src, type) ?: return files

            files += MessageContent.Files(listOf(copied))
        }

        if (intent.action == Intent.ACTION_SEND_MULTIPLE && intent.hasExtra(Intent.EXTRA_STREAM)) {
            val srcs = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            // Failing URIs are dropped one by one, and Files is still added even when every copy
            // failed and the list is empty.
            val copied = srcs.mapNotNull { uri ->
                val type = FileStorage.resolveDisplayName(uri) ?: return@mapNotNull null
                FileStorage.copyFile(uri, type)
            }

            files += MessageContent.Files(copied)
        }


        return files
    }

    fun isShareIntent(intent: Intent): Boolean {
        return intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE
    }


    /*
    * Number of direct share shortcuts: the maximum shortcut count per activity, but at most 6.
    */
    fun getMaxShortcutCount(context: Context): Int {
        return minOf(6, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context))
    }

    /**
     * A category for logically grouping direct sharing targets.
     */
    const val FILE_SHARE_TARGET_CATEGORY = "co.quateto.core.SHARE_TARGET"

    /**
     * Creates a share [Intent] with [Intent.ACTION_SEND] for the share dialog.
     */
    private fun createShareIntent(context: Context, chatId: Long): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // The empty text means that launching this intent through handleShareIntent yields one
            // empty Text item.
            putExtra(Intent.EXTRA_TEXT, "")
            putExtra(Intent.EXTRA_SHORTCUT_ID, chatId.toString())
            type = "text/plain"
            setPackage(context.packageName)
        }
    }


    /**
     * Sends the system a [ShortcutInfoCompat] for each chat, which allows that shortcut to be one of the
     * suggested targets in a sharing dialog. Each such shortcut is built in this method.
     */
    suspend fun setDirectTargets(context: Context, conversations: List<Chat>) {
        val shortcuts = mutableListOf<ShortcutInfoCompat>()
        // The list index becomes the rank, so the caller's order sets the order of targets in the
        // share sheet.
        conversations.forEachIndexed { index, chat ->
            val name = chat.name.ifBlank { context.getString(R.string.discussion) }

            val builder = ShortcutInfoCompat
                .Builder(context, chat.id.toString())
                .setShortLabel(name)
                .setLongLabel(name)
                .setIntent(createShareIntent(context, chat.id))
                .setLongLived(true)
                .setRank(index)

            // Avatars are loaded one chat at a time, so a slow URL delays every later shortcut.
            shortcuts.add(
                builder
                    .setIcon(loadChatAvatar(context, chat.glideImage()))
                    .setCategories(setOf(FILE_SHARE_TARGET_CATEGORY))
                    .setPerson(
                        Person.Builder()
                            .setName(chat.name)
                            .build()
                    )
                    .build()
            )
        }

        // Send the shortcuts over with the ShortcutManager.
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
        // Clearing first ensures shortcuts for chats that are no longer in the list disappear.
        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts)
    }
}

/*
 * Provides a form field for editing an avatar image: it shows the current image, a progress bar
 * driven by the load state, and a button that offers a choice of camera or gallery. When an image
 * is picked, its URI replaces the URL in the image state flow, and the new value is then sent on
 * inputChannel. Each pick registers a one-off launcher with the activity's result registry. A
 * CompletableDeferred bridges that launcher's callback into a coroutine, and the launcher is
 * unregistered in a finally block. Camera shots are written to a temp file exposed through a
 * FileProvider, and the file is deleted again if the shot fails.
 */
package app.attachment.field

import activity.findActivity
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.widget.ContentLoadingProgressBar
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.visibility
import avatar.bindAvatar
import co.quateto.core.ui.view.avatar.AvatarImageView
import co.quateto.fields.R
import co.quateto.state.LoadState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.model.GlideImage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AvatarFieldItem(
    val enabled: Flow<Boolean>,
    initialImage: GlideImage
) : DecoratedItem<AvatarFieldItem.AvatarHolder>(), TextFieldState<GlideImage> {

    /**
     * The current image. The pickers overwrite it before sending the same value on inputChannel.
     */
    val image = MutableStateFlow(initialImage)
    /**
     * Starts at SUCCESS, so the progress bar stays hidden until something sets LOADING.
     */
    internal val loadState = MutableStateFlow(LoadState.SUCCESS)
    /**
     * A default Channel() has rendezvous capacity, so each send suspends until a collector
     * receives it.
     */
    override val inputChannel = Channel<GlideImage>()

    // The contracts double as per-item registry keys through their toString()
    private val key by lazy(LazyThreadSafetyMode.NONE, UniqueKeyFactory)
    /**
     * Both keys are built on first access without synchronization and are then kept per item, so
     * repeated picks reuse the same registry key.
     */
    private val galleryTag by lazy(LazyThreadSafetyMode.NONE, UniqueTagFactory)

    override val layoutRes: Int = R.layout.item_avatar_field
    override val type: Int = R.id.avatar_field_item

    override fun getViewHolder(view: View) = AvatarHolder(view)

    class AvatarHolder(itemView: View) : CoroutineViewHolder<AvatarFieldItem>(itemView) {

        private val avatar = itemView.findViewById<AvatarImageView>(R.id.avatar)
        private val button = itemView.findViewById<Button>(R.id.avatar_button)
        private val progressBar = itemView.findViewById<ContentLoadingProgressBar>(R.id.avatar_progress)

        // The three bindings run as separate coroutines, each tied to its own view.
        override fun onItemAttached(item: AvatarFieldItem) {
            launchBinding(avatar) {
                bindAvatar(item.image)
            }
            launchBinding(progressBar) {
                // ContentLoadingProgressBar show() and hide() apply minimum delay and show times,
                // so short loads may never flash the bar.
                collectFlow(item.loadState) { state ->
                    if (state == LoadState.LOADING) view.show()
                    else view.hide()
                }
            }
            launchBinding(button) {
                visibility(item.enabled)
            }
        }

        override fun bindView(item: AvatarFieldItem, payloads: List<Any>) {
            // The listener is set again on every bind so that it captures the item currently bound
            // to this holder.
            button.setOnClickListener { onButtonClick(item, it) }
        }

        private fun onButtonClick(item: AvatarFieldItem, it: View) {
            showPicker(it.context, item)
        }

        private fun showPicker(context: Context, item: AvatarFieldItem) {
            // If the context has no activity, there is no result registry, so the picker is not
            // shown.
            val activity = context.findActivity() ?: return
            MaterialAlertDialogBuilder(context, R.style.AvatarPickerDialog)
                .setTitle(R.string.avatar_picker_title)
                .setItems(R.array.avatar_picker_options) { di, i ->
                    when (i) {
                        // Index 0 and index 1 follow the order of avatar_picker_options. Any other
                        // index only dismisses the dialog.
                        0 -> startCamera(item, activity)
                        1 -> startGallery(item, activity)
                    }
                    di.dismiss()
                }
                .show()
        }

        private fun startCamera(item: AvatarFieldItem, activity: AppCompatActivity) = scope.launch {
            // If no file could be created, there is nothing for the camera to write to, so nothing
            // is launched.
            val uri = createCameraUri(activity) ?: return@launch

            val result = CompletableDeferred<Uri?>()

            // Registering without a lifecycle owner leaves unregistering to the caller, which the
            // finally block below does.
            val launcher = activity.activityResultRegistry.register(
                item.key.toString(),
                item.key
            ) { success: Boolean ->
                result.complete(if (success) uri else null)
            }

            // TakePicture writes into the given URI and reports only success or failure. The
            // callback maps that result back to the URI or null.
            launcher.launch(uri)
            try {
                val takenUri = result.await()
                if (takenUri == null) {
                    // The shot failed or was cancelled, so the empty temp file is removed.
                    activity.contentResolver.delete(uri, null, null)
                    return@launch
                }
                val newImage = item.image.value.updateUrl(takenUri.toString())
                item.image.value = newImage
                // Suspends until the field's consumer receives the value. The finally block still
                // runs if the scope is cancelled while waiting.
                item.inputChannel.send(newImage)
            } finally {
                // Runs on success, on early return and on cancellation, so the registry does not
                // keep a stale callback under this key.
                launcher.unregister()
            }
        }

        private fun startGallery(item: AvatarFieldItem, activity: AppCompatActivity) = scope.launch {
            val result = CompletableDeferred<Uri?>()

            val launcher = activity.activityResultRegistry.register(
                item.galleryTag.toString(),
                item.galleryTag
            ) { uri: Uri? ->
                result.complete(uri)
            }

            // The MIME filter limits the picker to images. The callback gets null when the user
            // backs out, which ends the coroutine at the await below.
            launcher.launch("image/*")
            try {
                val uri = result.await() ?: return@launch
                val newImage = item.image.value.updateUrl(uri.toString())
                item.image.value = newImage
                item.inputChannel.send(newImage)
            } finally {
                launcher.unregister()
            }
        }

        // Temp file in the app's pictures dir, shared through the FileProvider; null on any failure
        private fun createCameraUri(context: Context): Uri? {
            return try {
                val imageFileName = UUID.randomUUID().toString()
                // getExternalFilesDir can return null when storage is unavailable. In that case
                // createTempFile falls back to the default temp directory, which the FileProvider
                // may not expose.
                val image = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                )
                // The authority has to match a provider declared for this package. A mismatch, or
                // a path the provider does not cover, throws and is turned into null.
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", image)
            } catch (e: Throwable) {
                null
            }
        }
    }
}

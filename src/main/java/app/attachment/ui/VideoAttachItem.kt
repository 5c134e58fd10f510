/*
 * Puts a message's video attachment into the chat list as a row holding a player view. The item
 * carries the message task, row flags and decorations, and withFlags makes a copy that differs
 * only in flags. On bind, the holder prepares the player with the attachment's key, URL and name
 * and the AudioPlayerComponent injected through Koin. On unbind, it runs the base cleanup first
 * and then resets the player.
 */
package app.attachment.ui

import android.view.View
import app.items3.CoroutineViewHolder
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.items3.DecorationDiff
import app.media.AudioPlayerComponent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.task.MessageTask
import app.chat3.ChatRowItem
import com.belbero.player.PlayerView
import messenger.IdRes
import messenger.IntRes
import upload.UploadAttachTask

class VideoAttachItem(
    private val messageTask: MessageTask,
    override val flags: Int,
    private val attachTask: UploadAttachTask,
    override var decorations: Decorations,
) : DecoratedItem<VideoAttachItem.VideoViewHolder>(),
    ChatRowItem,
    DecorationHolder,
    KoinComponent {

    /**
     * Resolved lazily through Koin on first read, which happens in bindView.
     */
    private val store by inject<AudioPlayerComponent>()

    override val task: MessageTask get() = messageTask

    override fun withFlags(flags: Int) =
        VideoAttachItem(messageTask, flags, attachTask, decorations)

    override val layoutRes: Int
        get() = layoutId

    override val type: Int
        get() = typeId

    /**
     * Unlike the other attachment rows, the id is the attachment's own id rather than a hash of
     * the task.
     */
    override fun generateId(): Long = attachTask.attach.id

    override fun getViewHolder(v: View): VideoViewHolder = VideoViewHolder(v)

    override fun containsDecoration(decorations: Decorations): Boolean =
        DecorationDiff.replaceDecorations(this, decorations)

    class VideoViewHolder(itemView: View) : CoroutineViewHolder<VideoAttachItem>(itemView) {

        private val player: PlayerView = itemView.findViewById(IdRes.l0)

        override fun bindView(d: VideoAttachItem, payloads: List<Any>) {
            d.attachTask.attach.let {
                player.prepare(
                    key = it.key,
                    url = it.url,
                    name = it.name,
                    playerComponent = d.store,
                )
            }
        }

        override fun unbindView(d: VideoAttachItem) {
            super.unbindView(d)

            player.reset()
        }
    }

    private val typeId = IdRes.F
    private val layoutId = IntRes.f
}

package app.attachment.ui

import android.view.View
import app.items3.CoroutineViewHolder
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.media.AudioPlayerComponent
import app.scope.ScopeOwner
import app.scope.inject
import app.task.MessageTask
import app.chat3.ChatRowItem
import com.belbero.player.PlayerView
import messenger.IdRes
import messenger.IntRes
import upload.UploadAttachTask

class VideoAttachItem(
    override val messageTask: MessageTask,
    override val flags: Int,
    private val attachTask: UploadAttachTask,
    override var decorations: Decorations,
) : DecoratedItem<VideoAttachItem.VideoViewHolder>(),
    ChatRowItem<VideoAttachItem>,
    DecorationHolder,
    ScopeOwner {

    /**
     * Resolved through the scope this item owns and handed to the player on each bind.
     */
    private val store by inject<AudioPlayerComponent>()

    /**
     * Copies every field except flags. The decorations object is shared, not copied.
     */
    override fun withFlags(flags: Int) =
        VideoAttachItem(messageTask, flags, attachTask, decorations)

    override val layoutRes: Int
        get() = layoutId

    override val type: Int
        get() = typeId

    /**
     * Uses the attachment's id, unlike the other attachment items, which use a task hash.
     */
    override fun generateId(): Long = attachTask.attach.id

    override fun getViewHolder(v: View): VideoViewHolder = VideoViewHolder(v)

    class VideoViewHolder(itemView: View) : CoroutineViewHolder<VideoAttachItem>(itemView) {

        private val player: PlayerView = itemView.findViewById(IdRes.l0)

        override fun bindView(d: VideoAttachItem, payloads: List<Any>) {
            d.attachTask.attach.let {
                player.bind(
                    id = it.key,
                    uri = it.url,
                    name = it.name,
                    store = d.store,
                )
            }
        }

        override fun unbindView(d: VideoAttachItem) {
            // Base unbinding runs before the player is released.
            super.unbindView(d)

            player.unbind()
        }
    }

    private val typeId = IdRes.F
    private val layoutId = IntRes.f
}

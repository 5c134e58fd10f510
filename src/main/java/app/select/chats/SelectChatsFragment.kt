/*
 * Shows a picker for chats of one subtype, or of any subtype when none is given, and hands the
 * chosen chats to UserSelectionRequest. The subtype is stored by name in the fragment arguments.
 * It selects the title, empty-state and search-hint strings and is passed to
 * SelectChatsDataSource, which loads and filters the chats.
 */
package app.select.chats

import android.os.Bundle
import androidx.core.os.bundleOf
import app.selection.UserSelectionRequest
import co.quateto.gap.R
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.deliverResult
import ui.select.SelectItemsBase

internal class SelectChatsFragment(
    subType: SubTypeChat?
) : SelectItemsBase<Chat>(
    bundleOf(ARG_SUBTYPE to subType?.name)
) {

    /**
     * Rebuilds the fragment from its arguments. A missing name gives null, meaning all chats, and
     * an unknown name makes valueOf throw.
     */
    constructor(bundle: Bundle) : this(
        subType = bundle.getString(ARG_SUBTYPE)?.let { SubTypeChat.valueOf(it) }
    )

    private var multiSelect = false
    private val allChats = subType == null

    /**
     * All-chats mode has no title string (0), and in that mode the toolbar is hidden as well.
     */
    private val titleResId = when (subType) {
        SubTypeChat.DEAL -> R.string.select_deal_chats_title
        SubTypeChat.DISCUSSION -> R.string.select_discussion_chats_title
        else -> 0
    }
    private val emptyMessageResId = when (subType) {
        SubTypeChat.DEAL -> R.string.select_deal_chats_hint
        SubTypeChat.DISCUSSION -> R.string.select_discussion_chats_hint
        else -> R.string.select_chats_hint
    }
    /**
     * Holds the empty-state strings returned by getEmptyMessageRes, while emptyMessageResId
     * supplies the search hint.
     */
    private val iconResId = when (subType) {
        SubTypeChat.DEAL -> R.string.select_deal_chats_empty
        SubTypeChat.DISCUSSION -> R.string.select_discussion_chats_empty
        else -> R.string.select_chats_empty
    }

    /**
     * Receives the job from the base class as its parent job, and its funnel preload is launched
     * as soon as the fragment is constructed.
     */
    private val dataSource = SelectChatsDataSource(subType, job)

    override fun onItemsSelected(
        list: List<Chat>
    ): Boolean = UserSelectionRequest.deliverResult(list)

    override fun getEmptyMessageRes(): Int = iconResId

    override fun getSearchHintRes(): Int = emptyMessageResId

    override val titleRes: Int
        get() = titleResId

    override val isToolbarHidden: Boolean
        get() = allChats

    override val isMultiSelect: Boolean
        get() = multiSelect

    override val model: SelectChatsDataSource
        get() = dataSource

    companion object {
        private const val ARG_SUBTYPE = "ARG_SUBTYPE"
    }
}

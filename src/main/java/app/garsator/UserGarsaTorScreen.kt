/*
 * Shows a tag's members in a list and opens a per-user action sheet for them. The view model comes
 * from a Koin scope keyed by chat and tag, so screen instances for the same pair share it. The
 * binder wires the toolbar title from the tag, then fills the list and switches the progress, list
 * and empty views from its load state. A long press looks up the member state first and shows only
 * the actions that state allows.
 */
package app.garsator

import adapter.ItemAdapter
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.items2.UserItem
import app.items3.DecoratedItem
import app.items3.attach
import app.navigation.NavScreen
import app.parcel.IdHolder
import app.parcel.ListState
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.EventHook
import co.quateto.core.misc.UserActions
import co.quateto.core.misc.showUserActions
import app.ui.binding.CoroutineViewBinder
import co.quateto.R
import co.quateto.core.misc.ScreenComponent
import com.belbero.model.user.User
import kotlinx.android.synthetic.main.screen_tag_members.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Screen listing the members of a tag, with per-user membership actions.
 */
class UserGarsaTorScreen(
    private val tagId: Long,
    private val chatId: Long,
) : NavScreen(bundleOf("TAG_ID" to tagId, "CHAT_ID" to chatId)), ScreenComponent {
    /**
     * Rebuilds the screen from the keys the primary constructor puts in its bundle; a missing key
     * reads as 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("TAG_ID"), bundle.getLong("CHAT_ID"))

    /**
     * The JVM name differs from getMainScope so this private method does not clash with the getter
     * of the inherited scope property.
     */
    @JvmName("screenMainScope")
    private fun getMainScope() = mainScope

    @JvmName("screenActionScope")
    private fun getActionScope() = actionScope

    /** The router this screen was pushed on; going up pops this screen. */
    private val navigator: Router get() = router

    /** Adds the row hooks of the list. */
    private fun FastAdapter<DecoratedItem<*>>.register(hook: EventHook<out DecoratedItem<*>>) = addEventHook(hook)

    /** An action titled [title] that gets the sheet's user id. */
    private fun UserActions.transferOwnership(title: Int, block: suspend (Long) -> Unit) = transferOwnership(labelId = title, block = block)

    /**
     * One scope per chat and tag pair, e.g. chat 7 and tag 3 give "garsaTor:7:3", so a new
     * instance for that pair finds the existing scope.
     */
    private val scopeId = "garsaTor:${chatId}:${tagId}"
    private val viewModelKey = named(UserGarsaTorViewModel::class.java.name)

    private val viewModel by lazy {
        val scope = getKoin().getScopeOrNull(scopeId)
        // Only the instance that finds no scope registers the closing listener; instances that
        // reuse the scope leave it open.
        if (scope == null) {
            // Close the scope together with the screen that created it
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }

        getKoin()
            .getOrCreateScope(scopeId, viewModelKey)
            .get<UserGarsaTorViewModel> { parametersOf(tagId, chatId) }
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_tag_members) {

        // Bind toolbar with tag name
        val toolbarBinder = CoroutineViewBinder(toolbar, getMainScope())
        toolbarBinder.view.setNavigationOnClickListener { navigator.handleBack() }

        // Load and set tag name in title
        toolbarBinder.scope.launch {
            val tag = viewModel.tag.await()
            // A tag that resolves to null still sets a title, with an empty name.
            val tagName = tag?.name ?: ""
            toolbarBinder.view.title = this@bindLayout.context.getString(R.string.tag_members_title, tagName)
        }

        // Bind recycler view
        getActionScope().launch {
            val layoutManager = LinearLayoutManager(recycler.context)
            recycler.itemAnimator = null
            recycler.layoutManager = layoutManager
            recycler.addItemDecoration(DecoratedItem.createItemDecoration())
            // The divider color is set on DecoratedItem itself rather than on this recycler's
            // decoration.
            DecoratedItem.setDividerColor(ContextCompat.getColor(recycler.context, R.color.divider))

            val itemAdapter = ItemAdapter<DecoratedItem<*>>().apply {
                register(
                    UserItem.createFactory(
                        { item ->
                            if (!viewModel.isCurrentUser(item.user.id)) {
                                navigateTo(IdHolder(item.user.id), rootRouter)
                            }
                        },
                        { item ->
                            this@bindLayout.context.showUserActions(item.user)
                        }
                    )
                )
            }
            recycler.adapter = itemAdapter

            val list = viewModel.members.also { it.attach(recycler, itemAdapter) }

            // Collecting suspends for as long as the action scope runs. Any state other than LIST
            // and EMPTY, such as LOADING, hides both the list and the empty view.
            list.loadStateFlow.collect {
                if (it == ListState.LOADING) {
                    progress.show()
                } else {
                    progress.hide()
                }

                recycler.isVisible = it == ListState.LIST
                empty.isVisible = it == ListState.EMPTY
            }
        }
    }

    /**
     * Runs on the main scope and fetches the member state before building the sheet; without
     * canManage, nothing is shown.
     */
    private fun Context.showUserActions(user: User) = getMainScope().launch {
        val state = viewModel.getMemberState(user)

        if (state.canManage) {
            showUserActions(this@showUserActions, getMainScope(), user) {
                if (state.canRemove) {
                    transferOwnership(
                        title = if (state.isMember) R.string.remove_from_tag else R.string.add_to_tag
                    ) { userId ->
                        viewModel.loadMembers(userId)
                    }
                }

                if (state.canEditRights) {
                    // The editor flag is read once, when the sheet opens, so the branch below uses
                    // that snapshot even if rights change while the sheet is open.
                    editorRights(state.isEditor) { userId ->
                        if (state.isEditor) {
                            viewModel.removeMember(userId)
                        } else {
                            viewModel.addMember(userId)
                        }
                    }
                }
            }
        }
    }
}

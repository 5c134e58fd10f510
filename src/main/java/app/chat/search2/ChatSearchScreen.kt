/*
 * Shows the search screen for one chat: a toolbar whose back button goes to the router, a search
 * field bound to the view model's query, and a pager with three tabs (all, files, links), each a
 * SearchMessageTabScreen for the same chat id. The chat id and optional initial query travel in
 * the screen's Bundle, so the Bundle constructor can rebuild the screen from it. The view model is
 * looked up in a Koin scope keyed by the chat id. If that scope is already open, it is reused.
 */
package app.chat.search2

import android.os.Bundle
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import app.chat.di.ChatSearchModules
import app.chat.R
import app.chat2.SharedItemType
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.text
import app.ui4.hideKeyboard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class ChatSearchScreen(
    private val chatId: Long,
    initialQuery: String? = null,
) : NavScreen(Bundle().apply {
    putLong(KEY_CHAT_ID, chatId)
    putString(KEY_INITIAL_SEARCH_QUERY, initialQuery)
}) {

    // Rebuilds the screen from the Bundle built by the primary constructor. A missing query key
    // yields null, the same as the default.
    constructor(args: Bundle) : this(
        args.getLong(KEY_CHAT_ID),
        args.getString(KEY_INITIAL_SEARCH_QUERY),
    )

    // Resolved on first access, not at construction. This screen closes the scope only when it was
    // the one that opened it, so a scope opened elsewhere is left open.
    private val viewModel: SearchMessageViewModel by run {
        val scopeId = ChatSearchModules.searchKey(chatId)
        val scopeQualifier = named(SearchMessageViewModel::class.java.name)
        lazy {
            // This check has to come before getOrCreateScope, because that call would make the
            // scope exist in every case.
            if (getKoin().getScopeOrNull(scopeId) == null) {
                // The scope is created by this screen, so this screen also closes it
                addLifecycleListener(object : com.bluelinelabs.conductor.Controller.LifecycleListener() {
                    override fun postDestroy(controller: com.bluelinelabs.conductor.Controller) {
                        getKoin().getScopeOrNull(scopeId)?.close()
                    }
                })
            }
            // The chat id and initial query are passed as definition parameters to the view model
            // lookup in this scope.
            getKoin().getOrCreateScope(scopeId, scopeQualifier)
                .get<SearchMessageViewModel>(null) { parametersOf(chatId, initialQuery) }
        }
    }

    private val viewScope get() = actionScope

    override fun createBinder() = createLayoutBinder(R.layout.chat_search) { view ->

        view.findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { router.handleBack() }
        }

        val scope = viewScope

        view.findViewById<EditText>(R.id.search_input).apply {
            val binder = CoroutineViewBinder(this, scope)
            binder.text(viewModel.query, updateIncomingText = true)

            // About half a second after the layout is bound, the keyboard is hidden again.
            binder.coroutineScope.launch {
                delay(500L)
                binder.view.hideKeyboard()
            }
        }

        view.findViewById<ViewPager>(R.id.pager).apply {
            // With three pages and a limit of 2, every page stays within range of the current one.
            // For example, from page 0, pages 1 and 2 are both kept, so switching tabs does not
            // rebuild any tab screen.
            offscreenPageLimit = PAGER_OFFSCREEN_PAGE_LIMIT

            adapter = ScreenPagerAdapter(this@ChatSearchScreen, context) {
                addPage(R.string.tab_all) { SearchMessageTabScreen(chatId, sharedItemType = null) }
                addPage(R.string.tab_files) { SearchMessageTabScreen(chatId, sharedItemType = SharedItemType.FILES) }
                addPage(R.string.tab_links) { SearchMessageTabScreen(chatId, sharedItemType = SharedItemType.LINKS) }
            }

            view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(this)
        }
    }

    private companion object {
        const val PAGER_OFFSCREEN_PAGE_LIMIT = 2

        const val KEY_CHAT_ID = "CHAT_ID"
        const val KEY_INITIAL_SEARCH_QUERY = "INITIAL_SEARCH_QUERY"
    }
}

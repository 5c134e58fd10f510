/*
 * Lets the user pick a mailbox and an ownership filter from two spinners, then apply or reset that
 * filter on a shared InboxViewModel. Each spinner writes the enum constant at the chosen position
 * into a view model LiveData. It also follows that LiveData mapped back to an index, so a
 * selection position is treated as the enum ordinal. Apply awaits the filter call and then closes
 * the screen, while the toolbar's navigation button closes it without applying. Views are found
 * once through findWidget and cached until clearViews empties the cache.
 */
package app.email

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import app.adapter3.MailOwnershipAdapter
import app.adapter3.MailboxAdapter
import app.keys.KeyFactory
import app.navigation.NavScreen
import app.res.Layouts
import app.di7.ViewIds
import com.bluelinelabs.conductor.Controller
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindVisibility
import app.widget.bindSelectedPositionLiveData
import co.quateto.core.model.email.MailOwnership
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.model.email.Mailbox
import kotlinx.coroutines.launch

class InboxFilterScreen : NavScreen() {

    // кэш view, найденных по id
    val foundViews = LinkedHashMap<Int, View>()

    /**
     * The listener that closes the Koin scope is added only when no scope with this name exists
     * yet, so the screen that creates the scope is the one that closes it after destruction.
     */
    private val viewModel: InboxViewModel by lazy {
        val name = InboxViewModel::class.java.name
        // scope ещё не создан — вешаем listener, который его закроет
        if (getKoin().getScopeOrNull(name) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(name)?.close()
                }
            })
        }
        val scope = getKoin().getOrCreateScope(
            name, KeyFactory.createNamedKey(name)
        )
        scope.get(InboxViewModel::class, null, null) as InboxViewModel
    }

    private val ownershipAdapter = MailOwnershipAdapter()
    private val mailboxAdapter = MailboxAdapter()

    override fun createBinder() = createLayoutBinder(Layouts.inboxFilterScreen) {
        LifecycleViewBinder(
            findWidget(ViewIds.mailboxSpinner) as ReselectableSpinner,
            this@InboxFilterScreen
        ).run {
            view.adapter = mailboxAdapter

            // Position indexes straight into Mailbox.values(), so the adapter's item order must
            // follow the enum's declaration order.
            view.onItemSelectedListener = { position, _ ->
                viewModel.mailboxLiveData.value = Mailbox.values()[position]
            }

            // Maps the stored constant back to its index so changes made by the view model move
            // the spinner too.
            bindSelectedPositionLiveData(
                viewModel.mailboxLiveData.map { Mailbox.values().indexOf(it) }
            )
        }


        LifecycleViewBinder(
            findWidget(ViewIds.ownershipSpinner) as ReselectableSpinner,
            this@InboxFilterScreen
        ).run {
            view.adapter = ownershipAdapter

            view.onItemSelectedListener = { position, _ ->
                viewModel.ownershipLiveData.value = MailOwnership.values()[position]
            }

            bindSelectedPositionLiveData(
                viewModel.ownershipLiveData.map { MailOwnership.values().indexOf(it) }
            )
        }

        LifecycleViewBinder(
            findWidget(ViewIds.applyButton) as MaterialButton,
            this@InboxFilterScreen
        ).run {
            view.setOnClickListener {
                // The pop runs only after applyFilter returns without throwing.
                owner.lifecycleScope.launch {
                    viewModel.applyFilter()

                    router.popCurrentController()
                }
            }
        }

        LifecycleViewBinder(
            findWidget(ViewIds.resetButton) as MaterialButton,
            this@InboxFilterScreen
        ).run {
            // Visibility follows filterObserver.
            bindVisibility(viewModel.filterObserver)
            view.setOnClickListener {
                viewModel.resetFilter()
            }
        }

        (findWidget(ViewIds.toolbar) as MaterialToolbar).setNavigationOnClickListener {
            router.popCurrentController()
        }
    }

    /**
     * Drops views from the old hierarchy so that later lookups search the current root.
     */
    override fun clearViews() {
        foundViews.clear()
    }

    /**
     * A miss returns null and caches nothing, so a later call searches again; the non-null casts
     * in createBinder need every id to be present.
     */
    fun findWidget(id: Int): View? {
        var view = foundViews[id]
        if (view == null) {
            view = this.view?.findViewById(id) ?: return null
            foundViews[id] = view
        }
        return view
    }
}

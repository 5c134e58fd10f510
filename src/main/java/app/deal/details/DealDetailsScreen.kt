/*
 * Shows the details of one deal as a screen with a toolbar, a list of field items, a save button
 * and a loading indicator. The view model is created lazily from the deal's scope or the root
 * scope. It supplies the toolbar subtitle, the menu's visibility, the list contents, the editing
 * and saving flags and the loading state, which the binder collects. Menu, archive, delete and
 * field actions either navigate through rootRouter or produce a RequestResult. onAction handles
 * these results, together with the results the view model emits on its actions flow once a context
 * is available.
 */
package app.deal.details

import app.ui3.CloseAction
import app.ui3.DeeplinkAction
import app.ui3.DismissAction
import app.ui3.ToastMessage
import adapter.ItemAdapter
import app.analytics.AnalyticsTracker as Analytics
import app.analytics.AnalyticsEvent
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import assigned.AssignedDeeplink
import assigned.AssignedType
import base.BaseScreen
import app.navigation.RequestResult
import co.quateto.core.misc.archiveChat
import app.ui.binding.bindAnimatedIcon
import app.ui.binding.visibility
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.misc.FunnelActionsHost
import co.quateto.core.misc.ScreenComponent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.deals.openDealScope
import deals.R
import dialog.ActionSheetDialog
import app.attachment.field.AssignedUsersItem
import app.attachment.field.TagsFieldItem
import app.coroutines.collectIn
import co.quateto.core.misc.deleteChat
import app.items3.DecoratedItem
import kotlinx.android.synthetic.main.screen_deal_details.loadingView
import kotlinx.android.synthetic.main.screen_deal_details.recyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import lists.ItemList
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import co.quateto.gap.R as ThemeR
import app.ui4.addIconMenuItem
import app.ui4.bindSubtitle
import app.ui4.setNavigationClickListener
import app.ui4.setWithDiffCalculation

/**
 * dealId is stored in the argument bundle under "ARG_ID" as well as in the field, so a screen
 * rebuilt from its saved bundle refers to the same deal.
 */
class DealDetailsScreen(private val dealId: Long) :
        BaseScreen(bundleOf("ARG_ID" to dealId)),
        FunnelActionsHost,
        ScreenComponent,
        ChatActionsHost {


        /**
         * Constructor used when the screen is recreated from its bundle; Bundle.getLong returns 0
         * if "ARG_ID" is absent, so the screen would then load deal 0.
         */
        constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID"))

        /**
         * May be null, which is why the view model lookup below uses a safe call and has a
         * root-scope fallback.
         */
        private val presenterScope = openDealScope(dealId)

        @OptIn(org.koin.core.annotation.KoinInternalApi::class)
        private val viewModel: DealDetailsViewModel by lazy {
                // Both lookups receive dealId as the only injection parameter, so the view model
                // is bound to this deal whichever scope provides it.
                val parameters: () -> org.koin.core.parameter.ParametersHolder = { org.koin.core.parameter.parametersOf(dealId) }
                // Resolve from the deal scope first, fall back to the root scope
                val model = presenterScope?.get(DealDetailsViewModel::class, null, parameters)
                        ?: getKoin().scopeRegistry.rootScope.get(DealDetailsViewModel::class, null, parameters) as DealDetailsViewModel
                // Registered inside the lazy initializer, so it is added only on first access to
                // viewModel; a screen that never touches viewModel never calls onDestroy.
                addLifecycleListener(object : com.bluelinelabs.conductor.Controller.LifecycleListener() {
                        override fun postDestroy(controller: com.bluelinelabs.conductor.Controller) {
                                // Runs after the controller is fully destroyed, so view model
                                // cleanup does not race with bindings that are still tearing down.
                                model.onDestroy()
                        }
                })
                model
        }

        /**
         * Sets up every view binding for the deal layout; the flows collected here drive all
         * visible state apart from the actions handled in onContextAvailable.
         */
        override fun createBinder(): ScreenBinder {
                return bindLayout(R.layout.screen_deal_details) {

                        bind<Toolbar>(R.id.toolbar) {
                                view.setTitle(R.string.deal_details_title)

                                // The subtitle follows viewModel.chatDetails and updates whenever
                                // that flow emits.
                                bindSubtitle(viewModel.chatDetails)

                                setNavigationClickListener {
                                        router.popCurrentController()
                                }

                                val menu = view.menu

                                // The overflow item is added without being shown as an action;
                                // tapping it opens the archive and delete sheet.
                                menu.addIconMenuItem(
                                        this@bindLayout.context,
                                        R.id.more,
                                        R.drawable.ic_more_vertical,
                                        false,
                                ) {
                                        showDealActionsDialog(this@bindLayout.context)
                                }

                                // The overflow item is hidden when the chat permits neither
                                // archive nor delete, so the sheet is never offered empty from the
                                // menu.
                                collectFlow(viewModel.chatState) { state ->
                                        view.menu.findItem(R.id.more)?.isVisible =
                                                state.permissions.archive || state.permissions.delete
                                }
                        }

                        bind<RecyclerView>(R.id.recyclerView) {
                                // Starts empty; the collector at the end of this block fills it
                                // from viewModel.items.
                                val items = ItemList<DecoratedItem<*>>()
                                view.apply {
                                        // With no item animator, updates from diff calculation
                                        // appear without change animations.
                                        setItemAnimator(null)
                                        layoutManager = LinearLayoutManager(context)
                                        addItemDecoration(DecoratedItem.createItemDecoration())
                                        DecoratedItem.setDividerColor(
                                                ContextCompat.getColor(
                                                        context,
                                                        ThemeR.color.attachment_outer_background
                                                )
                                        )
                                        // Captured so the data observer below can read the
                                        // RecyclerView's scroll state and layout manager.
                                        val observedView = view
                                        adapter = ItemAdapter<DecoratedItem<*>>().apply {
                                                // Both callbacks open a property list for the tapped
                                                // tag field, with the deal id and its currently
                                                // selected ids. The first callback uses
                                                // PropertyListParcel and the second uses
                                                // PropertyListFlagParcel.
                                                add(
                                                        TagsFieldItem.createBinder(
                                                                { item: TagsFieldItem ->
                                                                        navigateTo(
                                                                                PropertyListParcel(
                                                                                        item.property.toPropertyId(),
                                                                                        dealId,
                                                                                        item.selectedIds.value
                                                                                ),
                                                                                rootRouter
                                                                        )
                                                                },
                                                                { item: TagsFieldItem ->
                                                                        navigateTo(
                                                                                PropertyListFlagParcel(
                                                                                        item.property.toPropertyId(),
                                                                                        dealId,
                                                                                        item.selectedIds.value
                                                                                ),
                                                                                rootRouter
                                                                        )
                                                                },
                                                        )
                                                )

                                                add(
                                                        AssignedUsersItem.openAssignedHook {
                                                                // Opens the assigned-users picker for this deal on
                                                                // the root router, so it is pushed above the whole
                                                                // screen stack.
                                                                navigateTo(
                                                                        AssignedDeeplink(
                                                                                dealId,
                                                                                AssignedType.DEAL,
                                                                        ),
                                                                        rootRouter
                                                                )
                                                        }
                                                )

                                                // Attaches the item list that the items flow
                                                // updates, so the diffs it calculates reach this
                                                // adapter.
                                                add(0, items)

                                                // Keep the list pinned to the top when a single item is inserted at the start
                                                registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                                                        override fun onItemRangeInserted(
                                                                positionStart: Int,
                                                                itemCount: Int
                                                        ) {
                                                                // Example: one item is inserted at position 0 while
                                                                // the list is idle and showing row 0, so the list
                                                                // scrolls back to 0 and the new row stays visible.
                                                                // An insert of 3 rows, an insert elsewhere, or an
                                                                // insert during scrolling leaves the position alone.
                                                                if (positionStart == 0 && itemCount <= 1 && observedView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                                                        val manager = observedView.layoutManager as? LinearLayoutManager
                                                                        if (manager != null && manager.findFirstVisibleItemPosition() == 0) {
                                                                                observedView.scrollToPosition(0)
                                                                        }
                                                                }
                                                        }
                                                })
                                        }
                                }

                                // Each new list is diffed against the current one, so only the
                                // changed rows are updated.
                                collectFlow(viewModel.items) { list ->
                                        items.setWithDiffCalculation(list)
                                }
                        }

                        bind<FloatingActionButton>(R.id.save) {
                                // The button is shown only while the deal is editable.
                                visibility(viewModel.isEditable)
                                // The icon shows a check while isSaving is true and an edit pencil
                                // otherwise, animating between the two.
                                bindAnimatedIcon(
                                        viewModel.isSaving.map { isSaving ->
                                                if (isSaving) {
                                                        R.drawable.ic_check
                                                } else {
                                                        R.drawable.ic_edit
                                                }
                                        },
                                )
                                view.setOnClickListener {
                                        // Only toggles the flag; whatever saving happens is driven
                                        // by the view model reacting to isSaving.
                                        viewModel.isSaving.value = !viewModel.isSaving.value
                                }
                        }

                        // A true value is emitted at once, while a false value waits 100 ms and is
                        // dropped if loading starts again within that window. This avoids flashing
                        // the list during back-to-back loads.
                        viewModel.isLoading
                                .debounce { isLoading ->
                                        if (!isLoading) 100L else 0L
                                }
                                .collectIn(actionScope) { isLoading ->
                                        loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
                                        // The loader and the list are always shown in opposite
                                        // states, never both.
                                        recyclerView.visibility = if (isLoading) View.GONE else View.VISIBLE
                                }

                        // Tracked each time the binder is created, not once per deal.
                        Analytics.track(AnalyticsEvent.DEAL_INFO_OPENED)
                }

        }

        /**
         * Shows the archive and delete actions permitted for the deal's chat.
         */
        private fun showDealActionsDialog(context: Context): Job {
                // Reads the permissions as they are at the moment of the tap, then suspends until
                // the chat flow emits its first value, before building the sheet.
                return actionScope.launch {
                        val permissions = viewModel.chatState.value.permissions
                        val chat = viewModel.chat.first()
                        // The empty lambda gives the sheet no extra callback of its own; each
                        // action supplies its own handler.
                        val dialog =
                                ActionSheetDialog(context, true) {
                                }.apply {
                                        setTitleText(R.string.deal_details_menu_title)
                                        if (permissions.archive) {
                                                addAction(
                                                        R.drawable.ic_more_vertical,
                                                        R.string.action_sheet_archive,
                                                ) {
                                                        actionScope.launch {
                                                                // Archiving goes ahead only if archiveChat returns
                                                                // true; the result of viewModel.archiveDeal is then
                                                                // routed through onAction.
                                                                if (archiveChat(context, chat)) {
                                                                        onAction(viewModel.archiveDeal())
                                                                }
                                                        }
                                                }
                                        }
                                        if (permissions.delete) {
                                                addAction(
                                                        R.drawable.ic_delete,
                                                        R.string.action_sheet_delete,
                                                )
                                                {
                                                        // Launched in mainScope rather than actionScope; as
                                                        // with archive, the deal is deleted only when
                                                        // deleteChat returns true.
                                                        mainScope.launch {
                                                                if (deleteChat(context, chat)) {
                                                                        onAction(viewModel.deleteDeal())
                                                                }
                                                        }
                                                }
                                        }
                                }
                        // The sheet is shown only if at least one permitted action was added.
                        if (dialog.hasActions()) {
                                dialog.show()
                        }
                }
        }

        /**
         * Central handler for results from the view model's actions flow and from the archive and
         * delete sheet actions.
         */
        override fun onAction(action: RequestResult) {
                when (action) {
                        is ToastMessage -> action.show(view)
                        is DismissAction -> {
                                // The safe call covers the case where the view has already been
                                // destroyed and recyclerView is null.
                                recyclerView?.scrollToPosition(0)
                        }

                        is DeeplinkAction -> navigateTo(action.deeplink, rootRouter)

                        is CloseAction -> router.popCurrentController()
                }
        }

        /**
         * Results emitted by viewModel.actions are collected in mainScope from here on, and each
         * one is passed to onAction.
         */
        override fun onContextAvailable(context: Context) {
                viewModel.actions.collectIn(mainScope) { action ->
                        onAction(action)
                }
        }
}

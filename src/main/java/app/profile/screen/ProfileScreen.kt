/*
 * Builds the user profile screen: a header with nickname, status and avatar, plus a list of
 * setting and action rows, all fed by flows from ProfileViewModel. createBinder inflates the
 * layout and binds each view to those flows. List clicks are dispatched by item id to deeplink
 * navigation, clipboard copies or links opened in a custom tab. Click handlers launch on mainScope
 * and await the first value of the user or profile flow before acting. The view model is created
 * lazily and its work is cancelled once the controller is destroyed.
 */
package app.profile.screen

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.deals.list.TextCounterButtonItem
import app.deals.list.TextIconItem
import app.di.user.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.EntityLink
import app.parcel.FlagMarkerParcel
import app.parcel.FlagParcel
import app.parcel.IdHolder
import app.parcel.FlagTwoParcel
import app.parcel.MarkerFlagA
import app.parcel.MarkerFlagB
import app.parcel.MarkerFlagD
import app.parcel.MarkerFlagE
import app.parcel.MarkerFlagG
import app.parcel.MarkerParcel
import app.parcel.SingletonMarkerParcel
import app.parcel.ToggleSettings
import app.profile.preferences.PreferencesScreen
import app.settings.sections.SettingsSection
import app.statuses.StatusesScreen
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.onClick
import app.ui.binding.text
import app.ui4.openInCustomTab
import app.ui4.showSnackbar
import app.ui4.warmUpChrome
import calreNex.CalreNexScreen
import app.ui3.CloseAction
import app.ui.awaitFirst
import avatar.bindAvatar as bindGlideImage
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.bluelinelabs.conductor.Controller
import com.google.android.material.button.MaterialButton
import com.belbero.model.user.User
import dialog.ActionSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProfileScreen : NavScreen() {
    /**
     * Resolved from Koin on first access. The lifecycle listener is registered at that moment, so
     * it is added exactly once, and postDestroy then cancels the view model's work.
     */
    private val viewModel by lazy {
        val viewModel = getKoin().get<ProfileViewModel>()
        addLifecycleListener(
            object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.cancelAll()
                }
            },
        )
        viewModel
    }
    /**
     * The class-level field is shared: the items collector in createBinder fills it, and bindList
     * wraps it inside the adapter that is attached to the RecyclerView.
     */
    private val adapter = com.mikepenz.fastadapter.adapters.ItemAdapter<DecoratedItem<*>>()

    private fun copyToClipboard(
        context: Context,
        str: String?,
    ) {
        // A null value, such as a user without a phone number, is ignored without any snackbar.
        if (str != null) {
            val clipBoard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipBoard.setPrimaryClip(ClipData.newPlainText("", str))
            view.showSnackbar(R.string.copied_to_clipboard)
        }
    }

    private suspend fun openLink(
        context: Context,
        path: String,
    ) {
        val uri = Uri.parse(path)
        // The view model may rewrite the URI before it opens. Because resolveUri suspends, callers
        // must be running in a coroutine.
        viewModel.resolveUri(uri).openInCustomTab(context)
    }

    private fun showLogoutDialog(context: Context) =
        mainScope.launch {
            // suspendCoroutine turns the dialog into a Boolean. Positive resumes with true,
            // negative with false, and cancelling by back or an outside tap also gives false.
            // dismiss() does not fire the cancel listener, so each path resumes only once; a
            // second resume would throw.
            val logout =
                suspendCoroutine<Boolean> { continuation ->
                    MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.logout_title)
                        .setMessage(R.string.logout_message)
                        .setPositiveButton(R.string.logout) { dialog, _ ->
                            dialog.dismiss()
                            continuation.resume(true)
                        }.setNegativeButton(R.string.cancel) { dialog, _ ->
                            dialog.dismiss()
                            continuation.resume(false)
                        }.setOnCancelListener {
                            continuation.resume(false)
                        }.show()
                }
            if (logout) {
                // The root router navigates to the MarkerParcel deeplink only when logout returns
                // a CloseAction. Any other result leaves the screen as it is.
                when (viewModel.logout()) {
                    is CloseAction ->
                        navigateTo(
                            deeplink = MarkerParcel(),
                            router = rootRouter,
                        )

                    else -> {
                    }
                }
            }
        }

    private fun showProfileActions(context: Context) {
        // With dismissOnClick set, the sheet closes after any action is tapped, before that
        // action's coroutine finishes.
        val actionSheetDialog =
            ActionSheetDialog(
                context = context,
                dismissOnClick = true,
                onShowChanged = {},
            )
        actionSheetDialog.setTitleText(R.string.profile_actions)
        actionSheetDialog.addAction(
            icon = R.drawable.ic_profile,
            titleRes = R.string.profile_open_action,
            onClick = {
                mainScope.launch {
                    // Waits for the first profile emission so that its id is available for the
                    // deeplink.
                    val profile = viewModel.profile.awaitFirst()
                    navigateTo(
                        deeplink = IdHolder(profile.id),
                        router = rootRouter,
                    )
                }
            },
        )
        actionSheetDialog.addAction(
            icon = R.drawable.ic_status,
            titleRes = R.string.set_status,
            onClick = {
                mainScope.launch {
                    val router = rootRouter
                    val user = viewModel.user.awaitFirst()
                    // -1L is passed when the user has no status, or when the status has no id.
                    val statusId = user.status?.id ?: -1L
                    router.navigate(StatusesScreen(statusId))
                }
            },
        )
        actionSheetDialog.addAction(
            icon = R.drawable.ic_logout,
            titleRes = R.string.profile_logout_action,
            onClick = {
                showLogoutDialog(context)
            },
        )
        // This guard keeps an empty sheet from being shown.
        if (actionSheetDialog.hasActions()) {
            actionSheetDialog.show()
        }
    }

    override fun onAttach(view: android.view.View) {
        super.onAttach(view)
        // Warms up the custom tab browser each time the view attaches, ahead of any link opened
        // from this screen.
        warmUpChrome(view.context)
    }

    /**
     * Inflates profile_screen and binds each child view by id. The items collector and the
     * analytics event run on every call.
     */
    override fun createBinder() = createLayoutBinder(R.layout.profile_screen) {
        bindView<TextView>(R.id.nickname) {
            bindNickname(this)
        }
        bindView<TextView>(R.id.status) {
            // The outer BinderScope is passed so that bindStatus can read its context for the
            // placeholder string.
            bindStatus(this, this@createLayoutBinder)
        }
        bindView<AvatarImageView>(R.id.avatar) {
            bindAvatar(viewModel.user)
        }
        bindView<MaterialButton>(R.id.edit) {
            view.setOnClickListener {
                showProfileActions(context)
            }
        }
        bindView<RecyclerView>(R.id.list) {
            bindList(this, this@createLayoutBinder)
        }

        // Each emission of items replaces the whole adapter contents.
        mainScope.launch {
            viewModel.items.collect {
                adapter.set(it)
            }
        }

        AnalyticsTracker.track(AnalyticsEvent.OTHERS_OPENED)
    }

    private fun CoroutineViewBinder<TextView>.bindNickname(binder: CoroutineViewBinder<TextView>) {
        val user = viewModel.user
        binder.text(
            user.mapNotNull {
                // Emissions with a null displayName are dropped, so the text keeps its last value.
                it.displayName
            },
        )
    }

    private fun CoroutineViewBinder<TextView>.bindStatus(
        binder: CoroutineViewBinder<TextView>,
        binding: BinderScope,
    ) {
        // Re-renders on every user emission. A null status shows the "set status" prompt in the
        // empty style, and any other status shows its formatted text in the normal style.
        binder.collectFlow(viewModel.user) {
            val status = it.status
            if (status == null) {
                view.text = binding.context.getString(R.string.set_status)
                TextViewCompat.setTextAppearance(view, R.style.ProfileStatusEmpty)
            } else {
                view.text = status.format()
                TextViewCompat.setTextAppearance(view, R.style.ProfileStatus)
            }
        }
        binder.onClick(Dispatchers.Main) {
            val user = viewModel.user.awaitFirst()
            // A tap only navigates when the user has no status id. If a status is set, tapping the
            // text does nothing.
            if (user.status?.id == null) {
                rootRouter.navigate(StatusesScreen(-1L))
            }
        }
    }

    private fun CoroutineViewBinder<AvatarImageView>.bindAvatar(source: Flow<User>) {
        bindGlideImage(
            source.mapNotNull {
                // Users with no glideImage are skipped, so the avatar keeps its previous image.
                it.glideImage()
            },
        )
        onClick(Dispatchers.Main) {
            val router = rootRouter
            // Unlike the status text, a tap on the avatar always opens StatusesScreen, passing the
            // current status id or -1L.
            val statusId = viewModel.user.awaitFirst().status?.id ?: -1L
            router.navigate(StatusesScreen(statusId))
        }
    }

    private fun CoroutineViewBinder<RecyclerView>.bindList(
        binder: CoroutineViewBinder<RecyclerView>,
        binding: BinderScope,
    ) {
        val layoutManager = LinearLayoutManager(view.context)
        // Disables item animations, so each set from items redraws the rows without change
        // animations.
        view.itemAnimator = null
        view.layoutManager = layoutManager
        view.addItemDecoration(DecoratedItem.createItemDecoration())
        // setDividerColor is called on DecoratedItem itself rather than on an instance.
        DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, R.color.divider))
        // The field adapter is added at index 0. The event hooks route clicks by row type:
        // counter-button rows go to onSettingsItemClicked, and icon rows go to onActionsClicked.
        val delegateAdapter = ItemAdapter<DecoratedItem<*>>()
        delegateAdapter.addAdapter(0, adapter)
        delegateAdapter.addEventHook(
            TextCounterButtonItem.createOnClickHook {
                onSettingsItemClicked(it)
            },
        )
        delegateAdapter.addEventHook(
            TextIconItem.createOnClickHook {
                onActionsClicked(binding.context, it)
            },
        )
        view.adapter = delegateAdapter
    }

    private fun onSettingsItemClicked(item: TextCounterButtonItem) {
        mainScope.launch {
            val addon = item.id
            // Only THREADS is handled here; every other id is ignored.
            when (addon) {
                SettingsSection.THREADS -> navigateTo(MarkerFlagE(), rootRouter)
                else -> {}
            }
        }
    }

    private fun onActionsClicked(
        context: Context,
        item: TextIconItem,
    ) {
        mainScope.launch {
            val addon = item.id

            // Dispatches on the row id. Each branch navigates, copies a field of the current user,
            // or opens a link.
            when (addon) {
                // CALLS and EMAILS both use ToggleSettings, but they set different flags: enabled
                // for CALLS and muted for EMAILS.
                SettingsSection.CALLS ->
                    navigateTo(
                        deeplink = ToggleSettings(
                            enabled = true,
                        ),
                        router = rootRouter,
                    )

                SettingsSection.EMAILS ->
                    navigateTo(
                        deeplink = ToggleSettings(
                            muted = true,
                        ),
                        router = rootRouter,
                    )

                // NICKNAME, EMAIL and PHONE each copy the matching field of the latest user; a
                // null field is skipped inside copyToClipboard.
                SettingsSection.NICKNAME -> {
                    val user = viewModel.user.awaitFirst()
                    copyToClipboard(context, user.nickname)
                }

                SettingsSection.EMAIL -> {
                    val user = viewModel.user.awaitFirst()
                    copyToClipboard(context, user.email)
                }

                SettingsSection.PHONE -> {
                    val user = viewModel.user.awaitFirst()
                    copyToClipboard(context, user.phoneNumber)
                }

                SettingsSection.CONTACTS ->
                    navigateTo(
                        deeplink = MarkerFlagD(),
                        router = rootRouter,
                    )

                SettingsSection.PRODUCTS ->
                    navigateTo(FlagParcel(), rootRouter)

                SettingsSection.SCHOOL ->
                    navigateTo(FlagTwoParcel(), rootRouter)

                SettingsSection.FEED ->
                    navigateTo(MarkerFlagG(), rootRouter)

                SettingsSection.ANALYTICS ->
                    navigateTo(SingletonMarkerParcel(), rootRouter)

                // The link is the base_url string followed by a fixed path; for example, ADDONS
                // opens that value plus "/addons". It then goes through openLink and resolveUri.
                SettingsSection.BEST_PRACTICES ->
                    openLink(
                        context,
                        context.getString(R.string.base_url) + "/best-practices",
                    )

                SettingsSection.ADDONS ->
                    openLink(
                        context,
                        context.getString(R.string.base_url) + "/addons",
                    )

                SettingsSection.API ->
                    openLink(
                        context,
                        context.getString(R.string.base_url) + "/developers",
                    )

                SettingsSection.COMPANY ->
                    navigateTo(MarkerFlagB(), rootRouter)

                SettingsSection.SUBSCRIPTION ->
                    navigateTo(MarkerFlagA(), rootRouter)

                SettingsSection.FIELDS ->
                    navigateTo(FlagMarkerParcel(), rootRouter)

                SettingsSection.SETTINGS ->
                    rootRouter.navigate(PreferencesScreen())

                SettingsSection.FEEDBACK -> {
                    // This branch skips resolveUri. runCatching discards any exception thrown
                    // while parsing or opening the feedback URL.
                    runCatching {
                        val uri = context.getString(R.string.feedback_chat_url).toUri()
                        uri.openInCustomTab(context)
                    }
                }
                // The analytics event is tracked only after openLink returns. If opening throws,
                // it is not recorded.
                SettingsSection.WIKI -> {
                    openLink(context, context.getString(R.string.wiki_url))
                    AnalyticsTracker.track(AnalyticsEvent.WIKI_OPENED)
                }
                SettingsSection.SUPPORT -> {
                    val profile = viewModel.profile.awaitFirst()
                    // Nothing happens when the profile has no support chat or the chat has no id.
                    profile.supportChat?.id?.let { chatId ->
                        val entityLink = EntityLink(chatId)
                        navigateTo(entityLink, rootRouter)
                    }
                }
                SettingsSection.TERMS -> {
                    // The terms URL comes from the view model and opens the same way as the
                    // privacy policy below.
                    val path = viewModel.termsUrl()
                    openLink(context, path)
                }
                SettingsSection.PRIVACY -> {
                    val path = viewModel.privacyPolicy()
                    openLink(context, path)
                }
                SettingsSection.ADMIN -> {
                    rootRouter.navigate(CalreNexScreen())
                }
                else -> {}
            }
        }
    }
}

/*
 * Shows a settings list of rows for theme, notifications, files and version, and sends each tap to
 * an action chosen by the row's PreferenceItemKey payload. createBinder sets up the toolbar, the
 * RecyclerView and the adapter. buildPreferenceItems turns the current experimentalEnabled flag
 * into a row list; it is called once at setup and again when the experimental rows are revealed,
 * and its result replaces the whole item set. Checkbox changes are written through the injected
 * AppSettings inside a coroutine.
 */
package app.profile.preferences

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFeatures
import app.config.AppSettings
import app.datastore.booleanStore
import app.feed.item.HeaderItem
import app.feed.item.ValueItem
import app.items3.DecoratedItem
import app.navigation.BaseScreen
import app.ui.isApi29
import app.ui.items.CheckboxItem
import app.ui4.showSnackbar
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemSet
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.belbero.files.management.FilesManagementActivity
import app.navigation.popScreen
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * App preferences screen.
 *
 * Provides access to:
 * - Theme settings (night mode)
 * - Notification settings (system notification preferences)
 * - File management
 * - App version (copied to the clipboard on tap; repeated taps reveal experimental features)
 * - Experimental features: GIF playback, clearing local data
 */
class PreferencesScreen : BaseScreen() {

    /**
     * Used for two writes: the chosen night mode goes to appTheme, and the GIF checkbox state goes
     * to a boolean store keyed "experimental_gifs".
     */
    private val preferenceStore: AppSettings by inject()

    /**
     * Read by buildPreferenceItems to decide whether the experimental rows are appended. It is a
     * plain field, so it holds only for this screen instance.
     */
    private var experimentalEnabled = false

    override fun createBinder(): ScreenBinder = createLayoutBinder(R.layout.fragment_preferences) { view ->
        val binder = this
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            popScreen(router)
        }

        // Built with the flag as it is now, so the experimental rows appear at setup only if the
        // flag is already true.
        val preferenceItems = buildPreferenceItems(binder.context)
        // The rows sit in a separate item set so that items.set can later swap the list without
        // replacing the adapter.
        val items = ItemSet<DecoratedItem<*>>().also { it.set(preferenceItems) }
        // Counts consecutive taps on the version row. It lives in this closure, and a tap on any
        // other ValueItem row sets it back to zero.
        var versionClickCount = 0

        view.findViewById<RecyclerView>(R.id.preferences).apply {
            val layoutManager = LinearLayoutManager(this.context)
            // With no animator, replacing the item set redraws the rows without change animations.
            itemAnimator = null
            this.layoutManager = layoutManager

            DecoratedItem.apply {
                addItemDecoration(createItemDecoration())
                setDividerColor(ContextCompat.getColor(context, R.color.divider))
            }

            adapter = ItemAdapter<DecoratedItem<*>>().apply {
                add(0, items)
                // The listener returns true only for ValueItem rows, which marks the click as
                // handled. Checkbox and header rows return false.
                onClickListener = { _, _, item, _ ->
                    if (item is ValueItem) {
                        when (item.payload) {
                            PreferenceItemKey.THEME -> {
                                showThemeDialog(binder.context)
                                versionClickCount = 0
                            }
                            PreferenceItemKey.NOTIFICATIONS -> {
                                openNotificationSettings(binder.context)
                                versionClickCount = 0
                            }
                            PreferenceItemKey.FILES -> {
                                openFilesManagement(binder.context)
                                versionClickCount = 0
                            }
                            PreferenceItemKey.VERSION -> {
                                // Only the first tap in a run copies the version label, so
                                // repeated taps do not keep showing the snackbar.
                                if (versionClickCount == 0) {
                                    copyToClipboard(binder.context, getAppVersionLabel(binder.context))
                                }

                                // The sixth tap on the version reveals the experimental features
                                if (versionClickCount == 5) {
                                    experimentalEnabled = true
                                    // Rebuilds every row now that the flag is true. Tap trace:
                                    // counts 0 through 4 only increment, and at count 5, the sixth
                                    // tap, the flag is set and the experimental rows are appended.
                                    items.set(buildPreferenceItems(binder.context))
                                }

                                // The increment comes after both checks, so the seventh and later
                                // taps only raise the count and trigger nothing.
                                versionClickCount++
                            }
                            // This key exists only on the clear-data row, which is built only when
                            // experimentalEnabled is true.
                            PreferenceItemKey.CLEAR -> {
                                clearAppUserData(binder.context)
                                versionClickCount = 0
                            }
                        }
                    }

                    item is ValueItem
                }
                // Checkbox rows are told apart only by title text. The GIF row's title contains
                // "GIF", so only that row's changes are stored, and any other checkbox is ignored.
                addEventHook(CheckboxItem.createCheckedHandler { item, isChecked ->
                    val experimentalGif = item.title.contains("GIF")
                    if (experimentalGif) {
                        // The store update runs in actionScope rather than directly inside the
                        // checked callback.
                        actionScope.launch {
                            preferenceStore.appConfigService.booleanStore("experimental_gifs").update { isChecked }
                        }
                    }
                })
            }
        }
    }

    /**
     * Rows come out in a fixed order: theme (only when AppFeatures.isThemeEnabled()), then
     * notifications, files, the About header and version. The experimental header, the GIF
     * checkbox and the clear-data row are added last when the flag is set.
     */
    fun buildPreferenceItems(context: Context): List<DecoratedItem<*>> {
        val items = ArrayList<DecoratedItem<*>>()
        val chevronIcon = R.drawable.ui_chevron

        if (AppFeatures.isThemeEnabled()) {
            items += ValueItem(
                code = R.string.pref_theme,
                value = context.getString(R.string.preference_theme_summary),
                startIconRes = R.drawable.ui_feed,
                endIconRes = chevronIcon,
                payload = PreferenceItemKey.THEME
            ).withSelectable().setLeftOffset(56)
        }

        items += ValueItem(
            code = R.string.pref_notifications,
            value = context.getString(R.string.preference_notifications_summary),
            startIconRes = R.drawable.ui_notification,
            endIconRes = chevronIcon,
            payload = PreferenceItemKey.NOTIFICATIONS
        ).withSelectable().setLeftOffset(56)

        items += ValueItem(
            code = R.string.pref_files,
            value = context.getString(R.string.preference_files_summary),
            startIconRes = R.drawable.ui_file,
            endIconRes = chevronIcon,
            payload = PreferenceItemKey.FILES
        ).withBottomLine().setBottomOffset(8)

        items += HeaderItem(context.getString(R.string.about)).topShadow()

        items += ValueItem(
            code = R.string.pref_version,
            value = getAppVersionLabel(context),
            startIconRes = R.drawable.ui_info,
            payload = PreferenceItemKey.VERSION
        ).withBottomLine().setBottomOffset(8)

        // The GIF checkbox starts from AppFeatures.isExperimentalGifsEnabled(), not from the
        // "experimental_gifs" store written by the handler above.
        if (experimentalEnabled) {
            items += listOf(
                HeaderItem("Экспериментальные возможности").topShadow(),
                CheckboxItem(
                    title = "Поддержка GIF",
                    subtitle = "Воспроизводить GIF в чатах",
                    checked = AppFeatures.isExperimentalGifsEnabled(),
                    iconRes = R.drawable.ui_animation
                ).withSelectable().setLeftOffset(56),
                ValueItem(
                    value = "Очистить все локальные данные",
                    startIconRes = R.drawable.ui_dump,
                    label = "Очистка хранилища",
                    payload = PreferenceItemKey.CLEAR
                ).withBottomLine().setBottomOffset(8),
            )
        }

        return items
    }

    private fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is empty, so only the version text is placed on the clipboard.
        val clip = ClipData.newPlainText("", text)
        clipboard.setPrimaryClip(clip)
        view.showSnackbar(R.string.copied_to_clipboard, Snackbar.LENGTH_SHORT)
    }

    /**
     * Builds text such as "MyApp: 1.4.2" from the application's label resource and the installed
     * package's versionName.
     */
    private fun getAppVersionLabel(context: Context): String {
        val pm = context.packageManager
        val applicationInfo = context.applicationInfo
        val appName = context.getString(applicationInfo.labelRes)
        val info = pm.getPackageInfo(context.packageName, 0)
        return "$appName: ${info.versionName}"
    }

    private fun openFilesManagement(context: Context) {
        startActivity(Intent(context, FilesManagementActivity::class.java))
    }

    /**
     * Open notification settings for the app.
     */
    private fun openNotificationSettings(context: Context) {
        // Puts the package name in both the "app_package" extra and Settings.EXTRA_APP_PACKAGE,
        // and also sends the app uid, so the settings screen gets the package under both keys.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra("app_package", context.packageName)
            putExtra("app_uid", context.applicationInfo.uid)
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        startActivity(intent)
    }

    /**
     * Show theme selection dialog.
     */
    private fun showThemeDialog(context: Context) {
        // The follow-system choice is added only when isApi29() is true, so the list has either
        // two or three entries.
        val themes = listOfNotNull(
            AppCompatDelegate.MODE_NIGHT_NO to context.getString(R.string.theme_light),
            AppCompatDelegate.MODE_NIGHT_YES to context.getString(R.string.theme_dark),
            (AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to context.getString(R.string.theme_system)).takeIf {
                isApi29()
            }
        )

        val currentMode = AppCompatDelegate.getDefaultNightMode()
        // Preselects the entry matching the current default night mode. Example: MODE_NIGHT_YES
        // gives index 1. A mode missing from the list falls back to index 2 (follow system) when
        // three entries exist, otherwise to index 0 (light).
        var selectedIndex = themes.indexOfFirst { it.first == currentMode }.takeIf { it != -1 }
            ?: if (isApi29()) 2 else 0

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.preference_theme_summary)
            .setSingleChoiceItems(
                themes.map { it.second }.toTypedArray(),
                selectedIndex
            ) { _, which ->
                selectedIndex = which
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                val selectedMode = themes[selectedIndex].first
                // selectedIndex holds the last choice reported by the single-choice callback. This
                // method only stores the mode and does not call setDefaultNightMode itself.
                preferenceStore.appTheme = selectedMode
                // The view may already be gone if the screen closed while the dialog was open, so
                // the snackbar is shown only when it exists.
                view?.let { v ->
                    v.showSnackbar(R.string.theme_changed)
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun clearAppUserData(context: Context) {
        // The safe call skips everything if the ActivityManager service is null. Otherwise
        // clearApplicationUserData wipes the app's local data and stops its process.
        context.getSystemService<ActivityManager>()?.clearApplicationUserData()
    }

    /**
     * Used as row payloads and matched in the click listener. VERSION's handling depends on the
     * tap counter, and CLEAR is reachable only after the experimental rows are shown.
     */
    enum class PreferenceItemKey {
        THEME,
        NOTIFICATIONS,
        FILES,
        CLEAR,
        VERSION
    }
}

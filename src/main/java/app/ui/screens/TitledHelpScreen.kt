package app.ui.screens

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.navigation.NavScreen
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindVisibility
import co.quateto.analytics.view.AnalyticsTitleView
import kotlin.reflect.KClass

/**
 * A chart screen with a title view: the title, the view model's subtitle, a help button that
 * shows [messageRes], and a toggle that shows or hides the filters.
 */
abstract class TitledHelpScreen : NavScreen() {

    abstract val viewModel: ScreenViewModel

    abstract val titleRes: Int

    abstract val messageRes: Int

    fun requireView(): View = checkNotNull(view) { "The screen has no view" }

    /**
     * The view model of [type] kept in [store], made by Koin on first use.
     */
    fun <T : ViewModel> resolveViewModel(type: KClass<T>, store: ViewModelStore): T =
        ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = getKoin().get<Any>(modelClass.kotlin) as VM
        })[type.java]

    /**
     * The view model of [VM] kept in the store [from] gives, or in this screen's own store.
     */
    inline fun <reified VM : ScreenViewModel> viewModel(noinline from: () -> ViewModelStoreOwner? = { null }): Lazy<VM> =
        lazy { resolveViewModel(VM::class, from()?.viewModelStore ?: viewModelStore) }

    fun bindTitle(title: AnalyticsTitleView, filters: View) {
        title.title = title.context.getString(titleRes)
        viewModel.title.observe(this) { title.subtitle = it }
        title.setToggled(filters.visibility == View.VISIBLE)
        title.toggleListener = {
            filters.visibility = if (filters.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            title.setToggled(filters.visibility == View.VISIBLE)
        }
        title.helpListener = {
            AlertDialog.Builder(title.context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    fun bindLoadingState(progressBar: ProgressBar, emptyView: View, dataView: View) {
        LifecycleViewBinder(progressBar, this).bindVisibility(viewModel.loadingVisible)
        LifecycleViewBinder(emptyView, this).bindVisibility(viewModel.emptyVisible)
        LifecycleViewBinder(dataView, this).bindVisibility(viewModel.dataVisible)
    }
}

package app.ui.screens

import analytics.repository.AnalyticsRepository
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base view model of a [TitledHelpScreen]: the subtitle it shows under the screen's title and the
 * visibility of the chart's loading, empty and data views.
 */
abstract class ScreenViewModel : ViewModel(), KoinComponent {

    protected val appContext: Context by inject()

    /**
     * The same as [appContext].
     */
    protected val context: Context get() = appContext

    protected val repository: AnalyticsRepository by inject()

    abstract val title: LiveData<String>

    abstract val dataVisible: LiveData<Boolean>

    abstract val emptyVisible: LiveData<Boolean>

    abstract val loadingVisible: LiveData<Boolean>
}

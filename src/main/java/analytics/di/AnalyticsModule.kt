/*
 * Registers the analytics feature in Koin: one API service built with Retrofit, whose Gson adds
 * deserializers for the three call-statistics responses, plus one repository, a new view model on
 * each request and a deeplink navigator under the "analytics" name. The service resolves the
 * OkHttpClient qualified "api" from the container when it is first requested. The navigator acts
 * only on the singleton marker deeplink, pushing the chart screen.
 */
package analytics.di

import analytics.employees.CallsDurationViewModel
import analytics.employees.EmployeesCallsViewModel
import analytics.employees.EmployeesResultsViewModel
import analytics.repository.AnalyticsRepository
import app.activity.ActivityViewModel
import app.activity.CallChartsViewModel
import app.activity.IncomingCallsViewModel
import app.activity.IncomingCallsViewModel2
import app.chart.ChartScreen
import app.gson.createDefaultGson
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.SingletonMarkerParcel
import co.quateto.analytics.api.AnalyticsApiV3Service
import co.quateto.analytics.api.serializer.CallsDurationTypeAdapter
import co.quateto.analytics.api.serializer.DailyCallsTypeAdapter
import co.quateto.analytics.api.serializer.MonthlyCallsTypeAdapter
import co.quateto.analytics.model.CallsDuration
import co.quateto.analytics.model.DailyCalls
import co.quateto.analytics.model.MonthlyCalls
import co.quateto.core.R
import com.bluelinelabs.conductor.Router
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.reflect.KClass

/**
 * Opens the analytics host ([ChartScreen]) for the "analytics" deeplink.
 */
class AnalyticsNavigator : DeeplinkNavigator {

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other deeplink type is ignored, so nothing is pushed.
        if (deeplink is SingletonMarkerParcel) router.navigate(ChartScreen())
    }

    /**
     * The only type navigateTo acts on.
     */
    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> = arrayOf(SingletonMarkerParcel::class)
}

/**
 * The analytics API (on the same "api" client and base URL as ApiV3Service, with the analytics
 * responses' own deserializers), its repository, the chart screens' view models and the navigator.
 */
val analyticsModule = module {
    single {
        // newBuilder copies the default configuration, so the three adapters apply only to this
        // service's converter.
        val gson = createDefaultGson().newBuilder()
            .registerTypeAdapter(MonthlyCalls::class.java, MonthlyCallsTypeAdapter())
            .registerTypeAdapter(DailyCalls::class.java, DailyCallsTypeAdapter())
            .registerTypeAdapter(CallsDuration::class.java, CallsDurationTypeAdapter())
            .create()
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.base_url) + "/api/v3/")
            .client(get<OkHttpClient>(named("api")))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AnalyticsApiV3Service::class.java)
    }
    single { AnalyticsRepository() }
    // factory builds a new view model on every get, while single keeps one shared instance.
    factory { EmployeesResultsViewModel() }
    factory { EmployeesCallsViewModel() }
    factory { CallsDurationViewModel() }
    factory { CallChartsViewModel() }
    factory { IncomingCallsViewModel2() }
    factory { IncomingCallsViewModel() }
    factory { ActivityViewModel() }
    // The name keeps this binding apart from other DeeplinkNavigator singles of the same type.
    single<DeeplinkNavigator>(named("analytics")) { AnalyticsNavigator() }
}

/*
 * Registers one Koin module that builds the app's network stack: shared OkHttp interceptors, two
 * OkHttp clients, a Retrofit ApiV3Service, a Ktor HttpClient and a SocketClient. The interceptor
 * singles feed the "api" and "socket" OkHttp clients, and the Chucker interceptor also goes into
 * the Ktor engine. The Retrofit service and the Ktor client reach the same "/api/v3/" base.
 * Retrofit sends requests on the "api" client, while Ktor adds its own headers and reads
 * IdTokenStore on every request. Koin resolves each get when a definition is first created, so the
 * order of definitions here does not matter.
 */
package app.di8

import android.app.PendingIntent
import android.content.Context
import co.quateto.core.MainActivity
import co.quateto.core.R
import co.quateto.core.api.ApiV3Service
import co.quateto.core.misc.CounterProvider
import com.google.gson.Gson
import com.belbero.model.bootstrap.IdToken
import app.network.AuthTokenInterceptor
import app.network.OfflineInterceptor
import app.network.PlatformHeaderInterceptor
import app.network.RetryInterceptor
import io.ktor.client.plugins.ResponseException
import java.util.concurrent.TimeUnit
import app.gson.createDefaultGson
import app.di2.IdTokenStore
import app.notification.getImmutableFlag
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.client.plugins.logging.ANDROID
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import serialization.JsonConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.ApiCallAdapterFactory
import app.network.AppAuthenticator
import app.config.AppSettings
import app.route.SocketClient
import app.route.SocketHandler
import app.parcel.BlockingState

object ApiModuleHolder{
    // Every definition in this module is a single.
    @JvmStatic
    val module: Module = module {

        // This logging interceptor is shared by both OkHttp clients and sends every line to Timber
        // at debug level.
        single {
            val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Timber.d(message)
                }
            })
            // BODY level logs the headers and full bodies of every request and response.
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            interceptor
        }

        single {
            AuthTokenInterceptor(get<AppSettings>())
        }

        single {
            RetryInterceptor(3)
        }

        single {
            PlatformHeaderInterceptor()
        }

        single {
            OfflineInterceptor(androidContext())
        }

        single {
            AppAuthenticator(get<Context>())
        }

        single {
            // One Chucker instance is shared by the "api" client, the "socket" client and the Ktor
            // engine, with each stored body capped at 250000 bytes, and bodies the app did not
            // read are not read for it.
            ChuckerInterceptor.Builder(get<Context>())
                    .collector(ChuckerCollector(get<Context>()))
                    .maxContentLength(250000L)
                    .redactHeaders(emptySet())
                    .alwaysReadResponseBody(false)
                    .build()
        }

        // The "api" and "socket" qualifiers keep two registrations of OkHttpClient apart. The lookups
        // in the ApiV3Service and SocketClient definitions must use the same strings, or they
        // resolve the wrong client or none.
        single(named("api")) {
            // All three timeouts are 10 seconds. Chucker is an application interceptor, so it sees
            // the request before the network interceptors change it. The three network
            // interceptors run in the order added, so the logger sees what the two before it
            // produced.
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.readTimeout(10L, unit)
                    .writeTimeout(10L, unit)
                    .connectTimeout(10L, unit)
                    .authenticator(get<AppAuthenticator>())
                    .addNetworkInterceptor(get<AuthTokenInterceptor>())
                    .addNetworkInterceptor(get<PlatformHeaderInterceptor>())
                    .addNetworkInterceptor(get<HttpLoggingInterceptor>())
                    .addInterceptor(get<ChuckerInterceptor>())
                    .build()
        }

        // Compared with the "api" client, this one has 5 second timeouts, no authenticator and no
        // network interceptors, and here the logger runs as an application interceptor.
        single(named("socket")) {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.readTimeout(5L, unit)
                    .writeTimeout(5L, unit)
                    .connectTimeout(5L, unit)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(get<HttpLoggingInterceptor>())
                    .addInterceptor(get<ChuckerInterceptor>())
                    .build()
        }

        single {
            val context = androidContext()
            val client = get<OkHttpClient>(named("api"))
            // Builds its own Gson instead of resolving the Gson that SocketClient receives, so the
            // two may be configured differently.
            val gson: Gson = createDefaultGson()
            // Retrofit needs a base URL that ends in "/", which the suffix supplies. Gson's
            // factory converts bodies only, so query and path values fall through to
            // EnumQueryConverterFactory.
            Retrofit.Builder()
                    .baseUrl(context.getString(R.string.base_url) + "/api/v3/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(app.network.EnumQueryConverterFactory)
                    .addCallAdapterFactory(ApiCallAdapterFactory())
                    .build()
                    .create(ApiV3Service::class.java)
        }

        single {
            // The store is resolved once, but its value is read inside defaultRequest, which runs
            // for each request, so a changed token is used on the next call.
            val idTokenStore = get<IdTokenStore>()
            val context = androidContext()
            HttpClient(OkHttp) {
                engine {
                    // Chucker is the only interceptor on this engine, so auth and platform headers
                    // come from defaultRequest below and not from the OkHttp interceptors.
                    addInterceptor(get<ChuckerInterceptor>())
                }
                HttpResponseValidator {
                    // On 401 (a blocked user), reopen MainActivity on the main thread
                    handleResponseExceptionWithRequest { cause, _ ->
                        if (cause is ResponseException && cause.response.status == HttpStatusCode.Unauthorized) {
                            withContext(Dispatchers.Main) {
                                // Request code 0 with FLAG_UPDATE_CURRENT makes each 401 reuse one
                                // PendingIntent, with its extras replaced by the newest intent's.
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        MainActivity.createIntent(context, BlockingState(), true),
                                        PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
                                ).send()
                            }
                        }
                    }
                }
                // Bodies are serialized with kotlinx.serialization using the shared JsonConfig
                // settings, not with Gson.
                install(ContentNegotiation) {
                    json(JsonConfig.createJson())
                }
                install(Logging) {
                    level = LogLevel.INFO
                    logger = Logger.ANDROID
                }
                defaultRequest {
                    headers {
                        if (contains("X-Multipart")) {
                            remove("X-Multipart")
                        } else {
                            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        }
                        append("x-version", "3.3")
                        append("platform", "android")
                        append("x-api", "true")
                        // The three values come from one read of the store, so they belong to the
                        // same snapshot.
                        val (authId, authToken, idToken) = idTokenStore.value
                        // Prefer the bearer id token; otherwise send the auth id and token
                        if (idToken.isNotEmpty()) {
                            append("Authorization", "Bearer $idToken")
                        } else {
                            // Only positive ids are sent. With authId 0 and an empty authToken, a
                            // request without an id token carries no auth header at all.
                            if (authId > 0L) {
                                append("x-auth-id", authId.toString())
                            }
                            if (authToken.isNotEmpty()) {
                                append("x-auth-token", authToken)
                            }
                        }
                    }
                    // Relative request paths resolve against this base, so with the trailing slash
                    // "users" becomes ".../api/v3/users".
                    url(context.getString(R.string.base_url) + "/api/v3/")
                }
            }
        }

        // Unlike the Retrofit service, this takes the Gson registered in Koin, together with the
        // "socket" client and the single SocketHandler below.
        single {
            val baseUrl = androidContext().getString(R.string.base_url)
            val client = get<OkHttpClient>(named("socket"))
            val gson = get<Gson>()
            val settings = get<AppSettings>()
            val counterProvider = get<CounterProvider>()
            val socketHandler = get<SocketHandler>()
            SocketClient(baseUrl, client, settings, gson, counterProvider, socketHandler)
        }

        single {
            // Being a single, the same SocketHandler goes to SocketClient and to any other class
            // that resolves it.
            SocketHandler()
        }
    }
}

/*
 * Drives a login screen whose two text fields are held in state flows. Either login path sends the
 * current values to a repository and, on success, loads bootstrap data. Results reach the UI only
 * as RequestResult values emitted on mutableEvents: a generic toast, a default dialog for I/O
 * failures, or a deeplink action once bootstrap succeeds. Wrong credentials are instead shown by
 * filling usernameError and passwordError, which the init collector clears again whenever either
 * field changes.
 */
package login

import android.content.Context
import app.prinevia.BeelineLoginRepository
import app.coroutines.collectIn
import app.di2.IdTokenStore
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.parcel.BlockingState
import app.parcel.OptionalTypeHolder
import app.repository2.BootstrapRepository
import app.messaging.PreferenceStore
import app.ui3.DefaultDialog
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.user.UserRepository
import validator.Validators.emailValidator
import co.quateto.gap.R
import co.quateto.gap.repository.BeelineOAuthException
import co.quateto.gap.repository.BeelineOAuthInternalException
import com.belbero.networking.LoadResult
import com.belbero.repository.login.LoginRepository
import com.belbero.repository.login.model.TfaRequiredException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.merge
import org.koin.core.component.inject
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class LoginViewModel : TaggedCoroutineHost() {
    // Dependencies
    private val context: Context by inject()
    private val bootstrapper: BootstrapRepository by inject()
    private val oauthService: BeelineLoginRepository by inject()
    private val loginRepository: LoginRepository by inject()
    private val configuration: PreferenceStore by inject()
    private val userRepository: UserRepository by inject()
    private val tracker: IdTokenStore by inject()

    // Form state
    val username = MutableStateFlow("")
    /**
     * Null means no error is shown; showLoginError fills it with a string resource and any edit of
     * either field resets it to null.
     */
    val usernameError = MutableStateFlow<String?>(null)

    val password = MutableStateFlow("")
    val passwordError = MutableStateFlow<String?>(null)

    // Actions
    val mutableEvents = MutableSharedFlow<RequestResult>()

    init {
        // Editing either field clears both error messages
        merge(username, password).collectIn(scope) {
            usernameError.value = null
            passwordError.value = null
        }
    }

    /**
     * Logs in through LoginRepository; a Loading result matches an empty branch, so nothing is
     * emitted for it.
     */
    suspend fun internalLogin() {
        when (val response = loginRepository.login(username.value, password.value)) {
            is LoadResult.Success -> {
                bootstrap()
            }
            is LoadResult.Failure -> when (val error = response.error) {
                is TfaRequiredException -> {
                    Timber.d(error)
                    mutableEvents.emit(ToastMessage(R.string.unknown_error_snackbar_message))
                }
                else -> {
                    when {
                        // A system api error with code error_message counts as bad credentials and
                        // is checked before the exception type, so it wins even when the error is
                        // also an I/O failure.
                        response.apiErrors.any { it.field == "system" && it.code == "error_message" } ->
                            showLoginError()
                        error is IOException || error is SocketTimeoutException || error is UnknownHostException ->
                            mutableEvents.emit(DefaultDialog.DEFAULT)
                        else ->
                            mutableEvents.emit(ToastMessage(R.string.unknown_error_snackbar_message))
                    }
                }
            }
            is LoadResult.Loading -> {}
        }
    }

    /**
     * Follows internalLogin but uses the OAuth repository, where a BeelineOAuthException, rather
     * than an api error entry, marks bad credentials.
     */
    suspend fun login() = when (val response = oauthService.login(username.value, password.value)) {
        is LoadResult.Success -> {
            bootstrap()
        }
        is LoadResult.Failure -> when (val error = response.error) {
            is BeelineOAuthInternalException -> {
                // Checked before BeelineOAuthException, so an error matching both types gets the
                // generic toast rather than field errors.
                Timber.d(error)
                mutableEvents.emit(ToastMessage(R.string.unknown_error_snackbar_message))
            }
            is BeelineOAuthException -> {
                showLoginError()
            }
            else -> {
                when {
                    error is IOException || error is SocketTimeoutException || error is UnknownHostException ->
                        mutableEvents.emit(DefaultDialog.DEFAULT)

                    else -> {
                        Timber.d(error)
                        mutableEvents.emit(ToastMessage(R.string.unknown_error_snackbar_message))
                    }
                }
            }
        }
        is LoadResult.Loading -> {}
    }

    /**
     * Checks only the username, with emailValidator; the password is not checked here.
     */
    fun isUsernameValid(): Boolean {
        return emailValidator(username.value)
    }

    suspend fun loadUser() = userRepository.refreshUsers()

    fun showLoginError() {
        // Both fields are flagged together, and the next edit of either field clears both.
        usernameError.value = context.getString(R.string.login_login_error)
        passwordError.value = context.getString(R.string.login_password_error)
    }

    suspend fun bootstrap() {
        when (val response = bootstrapper.fetchBootstrap()) {
            is LoadResult.Success -> {
                // emit returns Unit, which is never null, so the run branch is taken only when
                // blocking is null.
                response.payload.profile.blocking?.let {
                    mutableEvents.emit(
                        DeeplinkAction(
                            BlockingState(it)
                        )
                    )
                } ?: run {
                    mutableEvents.emit(DeeplinkAction(OptionalTypeHolder()))
                }
            }
            is LoadResult.Failure -> {
                // Network failures map to the default dialog here as in the login paths; every
                // other failure gets the generic toast.
                when (val error = response.error) {
                    is IOException, is SocketTimeoutException, is UnknownHostException ->
                        mutableEvents.emit(DefaultDialog.DEFAULT)

                    else -> {
                        mutableEvents.emit(ToastMessage(R.string.unknown_error_snackbar_message))
                    }
                }
            }
            is LoadResult.Loading -> {}
        }

    }
}

/*
 * Edits the current company's name and avatar. At creation it reads the company from the session
 * store to seed the name and avatar flows, which the UI binds to, and it listens on events for
 * toasts or a close signal. Changing the avatar copies the picked Uri to local storage before
 * uploading, with loading held true meanwhile. Saving the name runs the validator first, then
 * closes on success or routes server errors to nameError or a toast.
 */
package app.ui.profile

import android.content.Context
import android.net.Uri
import app.company.store.CompanyStore
import app.module.StringIds
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CompanyRepository
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.copyToLocal
import validator.FlowValidator
import com.belbero.model.AbstractGlideImage
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class CompanyEditViewModel : TaggedCoroutineHost() {
    private val repository by inject<CompanyRepository>()

    private val session by inject<CompanyStore>()

    private val context by inject<Context>()

    val avatar = MutableStateFlow<AbstractGlideImage?>(null)

    val loading = MutableStateFlow(false)

    val events = MutableSharedFlow<RequestResult>()

    val companyName = MutableStateFlow("")

    /**
     * Message shown under the name input; it is passed to the validator rule and also set from
     * server errors.
     */
    val nameError = MutableStateFlow<String?>(null)

    // The company name must stay shorter than 256 characters
    private val form = FlowValidator(scope, context) {
        addRule(companyName, nameError, StringIds.companyNameTooLong, { it.length < 256 })
    }

    init {
        scope.launch {
            val company = session.readCurrent()
            // A null name becomes an empty string, which passes the length rule because 0 < 256.
            companyName.value = company.name ?: ""
            avatar.value = company.glideImage()
        }
    }

    fun setCompanyAvatar(uri: Uri) = scope.launch {
        loading.value = true
        val localUri = uri.copyToLocal(context)
        // If the local copy yields null, a Failure is substituted so the else branch shows the
        // generic error toast.
        val result = localUri?.let { repository.updateAvatar(it) }
            ?: LoadResult.Failure(IllegalArgumentException())
        when (result) {
            is LoadResult.Success -> {
                avatar.value = result.payload
            }

            else -> {
                events.emit(ToastMessage(StringIds.genericError))
            }
        }
        loading.value = false
    }

    fun setCompanyName() = scope.launch {
        // Returns without calling the repository when a rule fails, so a 300-character name is
        // never sent.
        if (!form.validate()) return@launch
        val result = repository.saveCompanyName(
            companyName = companyName.value
        )
        when (result) {
            is LoadResult.Success -> {
                events.emit(CloseAction)
            }

            is LoadResult.Failure -> {
                // Each API error is handled on its own, so two errors for other fields emit two
                // toasts.
                result.apiErrors.forEach { error ->
                    when {
                        // Errors about the name are shown next to the input, others as a toast
                        error.field == "company.name" -> {
                            nameError.value = error.message
                        }

                        else -> {
                            events.emit(ToastMessage(StringIds.genericError))
                        }
                    }
                }
            }

            else -> {}
        }
    }
}

/*
 * Loads one email by id as soon as the view model is built and exposes that email's client as live
 * data. The load runs once in a shared Deferred, which the init block awaits and getEmailFlow
 * hands out, so all callers await the same result instead of fetching again. Once loaded, the
 * client is seeded from the email and then replaced by socket events that match the counterpart's
 * address. The avatar lookup and marking the email read are separate repository calls that do not
 * wait for the load.
 */
package app.email

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.EmailRepository
import app.route.SocketClient
import co.quateto.core.model.EmailClientUpdatedEvent
import com.belbero.model.GlideImage
import com.belbero.model.contact.Client
import com.belbero.model.email.Email
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class EmailViewModel(private val emailId: Long) : ViewModel(), KoinComponent {
    private val emailRepository by inject<EmailRepository>()
    private val contactRepository by inject<SocketClient>()
    /**
     * Starts at construction in viewModelScope, so it is cancelled when the view model is cleared.
     */
    private val emailDeferred: Deferred<LoadResult<Email>> = viewModelScope.async {
        emailRepository.byId(emailId)
    }
    private val clientLiveData: MutableLiveData<Client> = MutableLiveData()
    init {
        viewModelScope.launch {
            val emailResult = emailDeferred.await()
            // Becomes null when the load yields no data.
            clientLiveData.value = emailResult.data?.client
            emailResult.data?.let { email ->
                // The client is keyed by the counterpart's address
                val emailAddress = if (email.isIncoming()) email.from else email.to
                contactRepository.listenOn(viewModelScope) { event ->
                    if (event is EmailClientUpdatedEvent && event.email == emailAddress)
                        // The listener stays active while viewModelScope lives, so each matching
                        // event overwrites the client.
                        clientLiveData.value = event.client
                }
            }
        }
    }

    /**
     * Returns the repository's attachment URL for the given id.
     */
    fun getEmailSubject(id: Long): String {
        return emailRepository.getAttachmentUrl(id)
    }

    suspend fun loadUserAvatar(email: Email): LoadResult<GlideImage?> {
        // Keeps the user's load state and code and swaps its data for the image; a blank message
        // becomes null.
        return when (val user = emailRepository.privateEmailUser(email.emailAccountId)) {
            is LoadResult.Failure -> LoadResult.Failure(
                error = user.error,
                data = user.data?.glideImage(),
                code = user.code,
                apiErrors = user.apiErrors,
                message = user.message?.let { it.ifBlank { null } }
            )
            is LoadResult.Success -> LoadResult.Success(
                payload = user.payload?.glideImage(),
                code = user.code,
                message = user.message?.let { it.ifBlank { null } }
            )
            is LoadResult.Loading -> LoadResult.Loading(user.data?.glideImage())
        }
    }

    /**
     * Hands out the same mutable instance the listener writes to.
     */
    val client: MutableLiveData<Client> get() = clientLiveData

    fun getEmailFlow(): Deferred<LoadResult<Email>> = emailDeferred

    fun readEmail() {
        // Not cancelled together with the view model scope
        viewModelScope.launch(NonCancellable) {
            // Every call sends a new request, and repeated calls are not merged.
            emailRepository.readById(emailId)
        }
    }
}

/*
 * Filter screen where the user picks a client list type and a tag, then applies or resets the
 * filters held by a ContactsViewModel. The view model is resolved lazily from a Koin scope whose
 * id and qualifier are its class name, so every screen using that scope shares the same instance.
 * Each spinner writes the user's choice into view model state and also takes its shown position
 * from that state.
 */
package app.clients.filter

import androidx.appcompat.widget.Toolbar
import app.adapter.ClientListTypeAdapter
import app.adapter.TagOptionAdapter
import app.contacts.ContactsViewModel
import co.quateto.gap.R
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Controller
import org.koin.core.qualifier.named
import app.ui.binding.onClick
import app.ui.binding.visibility
import app.widget.bindSelectedPositionFlow
import co.quateto.core.model.ClientListType
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.google.android.material.button.MaterialButton
import android.view.View
import kotlinx.coroutines.flow.map

class ClientsFilterScreen : NavScreen() {
    private val viewModelLazy: Lazy<ContactsViewModel> = lazy {
        val scopeId = ContactsViewModel::class.java.name
        val qualifier = named(ContactsViewModel::class.java.name)
        // The close listener is added only when this screen is the one creating the scope, so a
        // scope opened elsewhere stays open for its owner.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // Closes the scope created below once the screen is done with it
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get(ContactsViewModel::class, null, null)
    }

    private val viewModel: ContactsViewModel
        get() = viewModelLazy.value

    private fun onNavigateClick(v: View) {
        router.popCurrentController()
    }


    override fun createBinder(): NavScreen.ScreenBinder {
        return bindLayout(R.layout.clients_filter) { rootView ->


            // Toolbar setup
            rootView.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v ->
                onNavigateClick(v)
            }

            // Client Type Spinner

            bindView<ReselectableSpinner>(R.id.clientTypeSpinner) {
                val adapter = ClientListTypeAdapter()
                view.adapter = adapter
                // The position indexes ClientListType.values() directly, so the adapter must list
                // items in the enum's declaration order.
                view.onItemSelectedListener = { position, _ ->
                    val type = ClientListType.values()[position]
                    viewModel.listType.value = type
                }

                // Maps the current type to its enum index, so the spinner follows listType rather
                // than its own state.
                bindSelectedPositionFlow(viewModel.listType.map { selectedType ->
                    ClientListType.values().indexOf(selectedType)
                })
            }


            // Tag Spinner

            bindView<ReselectableSpinner>(R.id.tagSpinner) {
                val adapter = TagOptionAdapter()

                collectFlow(viewModel.tagOptions) { options ->
                    adapter.setItems(options)
                }

                view.adapter = adapter
                view.onItemSelectedListener = { position, _ ->
                    viewModel.selectedTag.value = adapter.getItem(position)
                }


                // Looks up the selection in the latest tagOptions value; a tag not among the
                // options gives index -1 and falls back to 0. For example, options [A, B] with C
                // selected shows position 0.
                bindSelectedPositionFlow(viewModel.selectedTag.map { selected ->
                    val options = viewModel.tagOptions.value
                    val index = options.indexOf(selected)
                    if(index in options.indices) index else 0
                })
            }


            // Buttons
            bindView<MaterialButton>(R.id.applyButton) {
                // The click runs on the binder's coroutine context, and the screen is popped only
                // after applyFilters returns.
                onClick(binderScope.coroutineContext) {
                    viewModel.applyFilters()
                    router.popCurrentController()
                }
            }


            bindView<MaterialButton>(R.id.resetButton) {
                visibility(viewModel.hasNonDefaultFilter)

                view.setOnClickListener {
                    viewModel.resetFilters()
                }
            }
        }
    }
}

/*
 * Shows company settings where the user picks the client visibility with radio buttons and the
 * currency with a spinner, and both choices are saved through a CompanyViewModel kept in a Koin
 * scope. A radio click checks the button at once, then launches the update and restores the
 * previous choice if it fails. The companyState observer keeps the radio group in line with the
 * loaded company, and the spinner's position follows the view model's currency LiveData.
 */
package company.settings

import android.content.Context
import android.view.View
import android.widget.RadioButton
import androidx.lifecycle.lifecycleScope
import app.filter2.ArrayTextAdapter
import app.module.R
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.CurrencyFormatter
import app.rules.AccessRulesScreen
import app.ui.binding.LifecycleViewBinder
import app.ui4.setSelectableBackground
import app.ui4.showDialogFromView
import app.widget.bindSelectedPositionLiveData
import com.belbero.model.company.ClientVisibilitySetting
import com.belbero.networking.LoadResult
import company.screen.CompanyViewModel
import org.koin.core.qualifier.named
import kotlinx.android.synthetic.main.screen_company_settings.*
import kotlinx.coroutines.launch
import livedata.map
import com.bluelinelabs.conductor.Controller

class CompanySettingsScreen : NavScreen() {
    /**
     * The close listener is added only when this screen creates the scope, so a scope opened
     * earlier by another screen is reused and left open here.
     */
    private val viewModel by lazy {
        val scopeId = CompanyViewModel::class.java.name
        // Registers a lifecycle listener that closes the view model's scope again
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, named(CompanyViewModel::class.java.name))
            .get<CompanyViewModel>(CompanyViewModel::class, null, null)
    }

    private fun selectClientEditOption(button: RadioButton) {
        // Saved before the new check so a failed update can restore it.
        val oldId = clientVisibilityGroup.checkedRadioButtonId
        // Checked before the request so the user gets immediate feedback.
        clientVisibilityGroup.check(button.id)
        lifecycleScope.launch {
            // The cast depends on the tags assigned in createBinder.
            val result = viewModel.updateVisibility(clientVisibilitySetting = button.tag as ClientVisibilitySetting)

            // Revert the selection when the update fails
            if (result is LoadResult.Failure<*>) {
                button.showDialogFromView()
                clientVisibilityGroup.check(oldId)
            }
        }
    }

    class CurrencySpinnerAdapter(items: Array<Pair<String, String>>): ArrayTextAdapter<Pair<String, String>>(items) {
        override fun formatItem(item: Pair<String, String>, context: Context, spinner: Boolean): String {
            // For example, Pair("usd", "$") is shown as "USD ($)".
            return "${item.first.uppercase()} (${item.second})"
        }
    }

    override fun createBinder() = createLayoutBinder(R.layout.screen_company_settings) {
        rbAllClients.tag = ClientVisibilitySetting.ALL
        rbOwnClients.tag = ClientVisibilitySetting.OWN

        rbAllClients.setOnClickListener { selectClientEditOption(it as RadioButton) }
        rbOwnClients.setOnClickListener { selectClientEditOption(it as RadioButton) }
        rbAllClients.isEnabled = viewModel.profile.isAdmin
        rbOwnClients.isEnabled = viewModel.profile.isAdmin

        viewModel.companyState.observe(this@CompanySettingsScreen) {
            val company = it.data
            if (company != null) {
                // Any other setting leaves the current selection unchanged.
                when (company.settings.clientsVisibilityForUser) {
                    ClientVisibilitySetting.OWN -> clientVisibilityGroup.check(R.id.rbOwnClients)
                    ClientVisibilitySetting.ALL -> clientVisibilityGroup.check(R.id.rbAllClients)
                    else -> Unit
                }
            }
        }

        val currencies = CurrencyFormatter.getCurrencyOptions().toTypedArray()
        val binder = LifecycleViewBinder(spinner2, this@CompanySettingsScreen)
        val adapter = CurrencySpinnerAdapter(currencies)
        binder.view.adapter = adapter
        // The position indexes the same array the adapter was built from, so it maps straight to a
        // currency code.
        binder.view.onItemSelectedListener = { position, _ ->
            val currency = currencies[position].first
            lifecycleScope.launch { viewModel.updateCurrency(currency) }
        }
        // Gives -1 when no option's first element equals the uppercased currency, so "eur" matches
        // only an option stored as "EUR".
        binder bindSelectedPositionLiveData viewModel.currency.map { currency ->
            currencies.indexOfFirst { it.first == currency.uppercase() }
        }

        // Non-admins cannot change the currency, so the whole card is removed from the layout.
        currencyCard.visibility = if (viewModel.profile.isAdmin) View.VISIBLE else View.GONE

        rules.setSelectableBackground()
        rules.setOnClickListener {
            rootRouter.navigate(AccessRulesScreen())
        }
    }
}

/*
 * Shows a list fed by a CompanyViewModel data source and swaps a progress bar and the list as its
 * loading state changes. Tapping a phone number copies it to the clipboard and shows a snackbar
 * confirmation. The view model is taken lazily from a Koin scope keyed by its class name. This
 * screen closes that scope after its own destruction only when it was the one that created it.
 */
package app.contacts2

import adapter.ItemAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.qualifier.named
import app.feed.item.PhoneItem
import app.items3.DecoratedItem
import app.items3.attach
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Controller
import app.parcel.ListState
import app.ui.snackBar
import company.screen.CompanyViewModel
import module.R
import res.R as ResR

class ContactsFragment : NavScreen() {

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.screen_contacts) { view ->

            val rv = view.findViewById<RecyclerView>(R.id.recyclerView)

            var lm = LinearLayoutManager(rv.context)
            rv.setItemAnimator(null)
            rv.layoutManager = lm

            rv.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(rv.context, ResR.color.divider))


            var ia = ItemAdapter<DecoratedItem<*>>()
            // Returns true, marking the click handled, only for PhoneItem rows; any other row
            // yields false.
            ia!!.onClickListener = { v, _, item, position ->
                var retval = false
                if (item is PhoneItem) {
                    copyToClipboard(item.phone.phoneNumber)
                    retval = true
                }
                retval
            }
            rv.setAdapter(ia)



            viewModelOf.dataSource.attach(rv, ia)
            // The progress bar shows only for LOADING and the list only for EMPTY or LIST, so any
            // other state hides both.
            viewModelOf.dataSource.loadingState.observe(this@ContactsFragment, Observer<ListState> { state ->
                view.findViewById<ProgressBar>(R.id.loadingView).setVisibility((if (state === ListState.LOADING) View.VISIBLE else View.GONE))
                view.findViewById<RecyclerView>(R.id.recyclerView).setVisibility((if (state === ListState.EMPTY || state === ListState.LIST) View.VISIBLE else View.GONE))
            })
        }
    }

    private fun copyToClipboard(transcription: String) {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", transcription)
        clipboard.setPrimaryClip(clip)
        snackBar(view, R.string.copied)
    }

    private val viewModelOf: CompanyViewModel by lazy {
        val scopeId = CompanyViewModel::class.java.name
        val qualifier = named(CompanyViewModel::class.java.name)
        // The close listener is registered only when no scope exists yet, so the scope is closed
        // by whichever screen created it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // Closes the view model's scope once this screen is destroyed.
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // getOrCreateScope returns the existing scope for this id if there is one, so screens
        // using the same id get the same view model.
        getKoin().getOrCreateScope(scopeId, qualifier).get<CompanyViewModel>(CompanyViewModel::class, null, null)
    }

}

package kotlinx.android.synthetic.main.screen_company_settings

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import co.quateto.gap.R
import com.bluelinelabs.conductor.Controller

/*
 * The views of layout screen_company_settings under the names the Kotlin Android Extensions
 * plugin ("kotlinx.android.synthetic", gone since Kotlin 1.8) gave them: each looks its view up by
 * id in the controller's current view.
 */

val Controller.clientVisibilityGroup: RadioGroup get() = view!!.findViewById(R.id.clientVisibilityGroup)

val Controller.rbAllClients: RadioButton get() = view!!.findViewById(R.id.rbAllClients)

val Controller.rbOwnClients: RadioButton get() = view!!.findViewById(R.id.rbOwnClients)

val Controller.spinner2: ReselectableSpinner get() = view!!.findViewById(R.id.spinner2)

val Controller.currencyCard: View get() = view!!.findViewById(R.id.currencyCard)

val Controller.rules: View get() = view!!.findViewById(R.id.rules)

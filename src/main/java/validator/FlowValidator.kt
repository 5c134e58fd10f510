/*
 * Checks form fields against registered rules and shows an error per field. The constructor runs
 * onInit on the new instance, so rules are added there with addRule. validate reads each rule's
 * current text, sets the errors of failing fields, and watches those fields in scope until their
 * text changes.
 */
package validator

import android.content.Context
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FlowValidator(private val scope: CoroutineScope,
                    private val context: Context,
                    onInit: FlowValidator.() -> Unit) {

    private val rules = ArrayList<Rule>()
    val validity = MutableStateFlow(false)

    init {
        // rules is initialized above this block, so addRule can be called from onInit.
        onInit()
    }

    fun addRule(text: Flow<String>,
                error: MutableStateFlow<String?>,
                @StringRes
                errorRes: Int,
                validator: (String) -> Boolean)
    {
        // The message text is resolved once, when the rule is added.
        rules.add(Rule(text, error, context.getString(errorRes), validator))
    }

    @MainThread
    suspend fun validate(): Boolean = rules.map { rule ->
        val value = rule.text.first()
        // map is used rather than all, so every rule runs and each failing field gets its error,
        // even after an earlier one fails.
        rule.validator(value).also {
            if (!it) {
                rule.error.value = rule.errorText
                validity.value = true
                // Clear the error as soon as the text differs from the rejected value
                scope.launch {
                    rule.text.filter { text -> text != value }.first()
                    rule.error.value = null
                    // With two failed fields, fixing one leaves validity true until the other
                    // changes too.
                    validity.value = rules.any { rule -> rule.error.value != null }
                }
            }
        }
    }.all { it }

    class Rule(val text: Flow<String>,
               val error: MutableStateFlow<String?>,
               val errorText: String,
               val validator: (String) -> Boolean)

    /**
     * True while the form's request runs; the owner sets it around the request.
     */
    val isLoading = MutableStateFlow(false)
}

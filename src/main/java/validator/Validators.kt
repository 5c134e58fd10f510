/*
 * Regexes and string predicates for form fields, shaped to fit the validator parameter of
 * FlowValidator.addRule.
 */
@file:Suppress("RegExpRedundantEscape")

package validator

import androidx.core.util.PatternsCompat

object Validators {

    val emailRegex = PatternsCompat.EMAIL_ADDRESS.toRegex()
    val emailValidator: (String) -> Boolean = { emailRegex.matches(it) }
    private val optionalEmailValidator: (String) -> Boolean = { it.isEmpty() || emailRegex.matches(it) }
    /**
     * Latin or Cyrillic letters, including Ё and ё; spaces, hyphens and empty input fail.
     */
    val nameRegex = Regex("^[A-Za-zА-ЯЁа-яё]+$")
    private val nameValidator: (String) -> Boolean = { nameRegex.matches(it) }
    val nicknameRegex = Regex("^[A-Za-zА-ЯЁа-яё0-9_]+$")
    val nicknameValidator: (String) -> Boolean = { nicknameRegex.matches(it) }
    /**
     * Only digits count, so "+7 (912) 345-67-89" has 11 and passes.
     */
    private val phoneValidator: (String) -> Boolean = { it.count { c -> c.isDigit() } == 11 }
}

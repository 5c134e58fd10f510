/*
 * Formats amounts with one shared NumberFormat built from the locale that a currency key maps to,
 * and that locale sets the currency symbol and number style. setCurrency replaces this formatter
 * and uses the rub entry for unknown keys, as the initial formatter does. formatAmount changes the
 * formatter's minimum fraction digits on every call, so both methods act on the same mutable
 * state.
 */
package app.parcel

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object CurrencyFormatter {

    private val currencyLocales: Map<String, Pair<String, String>> = mapOf(
        "rub" to ("ru" to "RU"),
        "usd" to ("en" to "US"),
        "eur" to ("de" to "DE"),
        "azn" to ("az" to "AZ"),
        "amd" to ("hy" to "AM"),
        "kzt" to ("kk" to "KZ"),
        "kgs" to ("ky" to "KG"),
        "mdl" to ("ru" to "MD"),
        "tjs" to ("tg" to "TJ"),
        "tmt" to ("tk" to "TM"),
        "uzs" to ("uz" to "UZ"),
        "uah" to ("uk" to "UA"),
        "byn" to ("be" to "BY"),
        "gel" to ("os" to "GE"),
    )

    private var currencyFormat: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale(currencyLocales.getValue("rub").first, currencyLocales.getValue("rub").second))
            .apply {
                minimumFractionDigits = 0
                maximumFractionDigits = 2
            }

    fun formatAmount(value: Double, forceDecimal: Boolean = false): String {
        currencyFormat.minimumFractionDigits = when {
            // 12.5 has remainder 0.5, so two digits are shown; 12.0 has remainder 0 and shows none
            // unless forceDecimal is true.
            value.rem(1) >= 0.01f -> 2
            else -> {
                when {
                    forceDecimal -> 2
                    else -> 0
                }
            }
        }
        return currencyFormat.format(value)
    }

    fun getCurrencyOptions(): List<Pair<String, String>> {
        return currencyLocales.map { (_, localeCodes) ->
            val (lang, country) = localeCodes
            val locale = Locale(lang, country)
            // The currency comes from the locale's country, so the returned code is the ISO code,
            // such as RUB, not the lower-case map key.
            val currency = Currency.getInstance(locale)
            currency.currencyCode to currency.getSymbol(locale)
        }
    }

    fun setCurrency(code: String) {
        val localeCodes = currencyLocales[code] ?: currencyLocales.getValue("rub")
        val (lang, country) = localeCodes
        currencyFormat = NumberFormat.getCurrencyInstance(Locale(lang, country)).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }
    }
}

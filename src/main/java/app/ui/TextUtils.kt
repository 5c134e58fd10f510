package app.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.mask.PhoneFormatter
import app.slots.PhoneRules
import java.util.regex.Pattern

/**
 * A mention needs at least two name characters, no preceding '.', and a following non-letter,
 * non-digit character.
 */
private val mentionPattern: Pattern =
    Pattern.compile("(?<!\\.)@([\\p{L}\\p{Nd}_][\\p{L}\\p{Nd}_]+)(?=[^\\p{L}\\p{Nd}])")

/**
 * \B before '#' means the tag must not directly follow a letter, digit or underscore.
 */
private val hashtagPattern = Pattern.compile("\\B(#[_\\d\\p{L}]+)(?!;)")

private val phonePattern = Pattern.compile("(\\+7|8) ?[(-]?\\d{3}[)-]?\\s?[ -]?\\d{3}[ -]?\\d{2}[ -]?\\d{2}")

private val phoneMaskSeven: PhoneFormatter = PhoneFormatter.of(*PhoneRules.RUS_PHONE_NUMBER)

/**
 * The first two rules of the +7 mask are replaced by a single '8' rule.
 */
private val phoneMaskEight: PhoneFormatter =
    PhoneFormatter.of(
        *(arrayOf(PhoneRules.rule('8')) + PhoneRules.RUS_PHONE_NUMBER.drop(2))
    )

// =========================
// Phone formatting
// =========================

/**
 * Применяет маску форматирования к строке телефона, используя форматтер-получатель.
 * @param string строка с цифрами для форматирования
 * @return отформатированная строка телефона
 */
fun PhoneFormatter.applyPhoneMask(string: String): String {
    // The formatter holds input state. It is cleared after reading so the shared instance starts
    // empty next time.
    input(string)
    val phone = toString()
    clear()
    return phone
}

/**
 * Нормализует номер телефона к формату с маской.
 * Поддерживает форматы +7 и 8.
 * @return отформатированный номер телефона или исходная строка
 */
fun String.normalizePhone(): String {
    // Only digits count, so "+7 (912) ..." is recognized. Any other length returns the original
    // string untouched.
    val cleaned = filter { it.isDigit() }
    return when {
        cleaned.length == 11 && cleaned.startsWith("7") ->
            phoneMaskSeven.applyPhoneMask(cleaned)
        cleaned.length == 11 && cleaned.startsWith("8") ->
            phoneMaskEight.applyPhoneMask(cleaned)
        else -> this
    }
}

// =========================
// HTML handling
// =========================

/**
 * Преобразует HTML строку в Spannable текст.
 * Удаляет теги <blockquote> и </blockquote>.
 * @return размеченный текст
 */
fun String.htmlToSpanned(): Spanned {
    // Only exact lowercase blockquote tags without attributes are stripped, before parsing.
    return HtmlCompat.fromHtml(
        replace("<blockquote>", "")
            .replace("</blockquote>", "")
            .trim(),
        HtmlCompat.FROM_HTML_MODE_LEGACY
    )
}

// =========================
// Text highlighting
// =========================

/**
 * Выделяет указанный текст цветом в строке.
 * @param context контекст для получения ресурсов
 * @param query текст для выделения
 * @return размеченный текст с выделенным запросом
 */
fun CharSequence.highlightText(context: Context, query: String?): CharSequence {
    if (query.isNullOrBlank()) return SpannedString(this)
    // Only the first case-insensitive match is coloured.
    val start = indexOf(query, ignoreCase = true)
    if (start == -1) return SpannedString(this)

    val builder = SpannableString(this)
    val end = start + query.length
    // If the span range is rejected, the text is returned without highlighting.
    return try {
        builder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.highlight)),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        SpannedString.valueOf(builder)
    } catch (e: IndexOutOfBoundsException) {
        SpannedString.valueOf(builder)
    }
}

/**
 * Java-style entry points for the helpers of this file.
 */
object TextUtils {

    fun normalizePhone(phone: String): String = phone.normalizePhone()

    fun htmlToSpanned(html: String): Spanned = html.htmlToSpanned()

    fun highlightText(text: CharSequence, context: Context, query: String?): CharSequence =
        text.highlightText(context, query)
}

package co.quateto.core.model.request

import app.res.Strings
import com.google.gson.annotations.SerializedName

/**
 * Each provider's wire name and analyticsName are identical. MAILRU uses mail_ru rather than its
 * constant name.
 */
enum class OAuthProvider(
    val titleRes: Int,
    val analyticsName: String,
) {
    @SerializedName("vkontakte") VK(titleRes = Strings.oauth_vk, analyticsName = "vkontakte"),
    @SerializedName("google") GOOGLE(titleRes = Strings.oauth_google, analyticsName = "google"),
    @SerializedName("yandex") YANDEX(titleRes = Strings.oauth_yandex, analyticsName = "yandex"),
    @SerializedName("mail_ru") MAILRU(titleRes = Strings.oauth_mail_ru, analyticsName = "mail_ru"),
    @SerializedName("apple") APPLE(titleRes = Strings.oauth_apple, analyticsName = "apple"),
}

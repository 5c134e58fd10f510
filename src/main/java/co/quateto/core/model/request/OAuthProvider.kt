/*
 * Lists the OAuth providers, each pairing a title string resource with a name for analytics; Gson
 * reads and writes each constant by its SerializedName value, so VK appears as vkontakte.
 */
package co.quateto.core.model.request

import app.res.StringIds
import com.google.gson.annotations.SerializedName

enum class OAuthProvider(
    val titleRes: Int,
    val analyticsName: String,
) {
    @SerializedName("vkontakte") VK(titleRes = StringIds.oauth_vk, analyticsName = "vkontakte"),
    @SerializedName("google") GOOGLE(titleRes = StringIds.oauth_google, analyticsName = "google"),
    @SerializedName("yandex") YANDEX(titleRes = StringIds.oauth_yandex, analyticsName = "yandex"),
    @SerializedName("mail_ru") MAILRU(titleRes = StringIds.oauth_mail_ru, analyticsName = "mail_ru"),
    @SerializedName("apple") APPLE(titleRes = StringIds.oauth_apple, analyticsName = "apple"),
}

package co.quateto.gap

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val http = OkHttpClient()

/** Calls the stand-in's `api/v3/[path]` as the signed-in admin, as a test's setup or check does. */
fun api(method: String, path: String, body: String? = null): JSONObject {
    val json = "application/json".toMediaType()
    val signIn = http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
        .post("""{"user":{"email":"admin@romashka.test","password":"admin123"}}""".toRequestBody(json)).build()).execute()
    val token = JSONObject(signIn.body!!.string()).getString("jwt")
    val answer = http.newCall(Request.Builder().url("http://127.0.0.1:8080/api/v3/$path")
        .header("Authorization", "Bearer $token").method(method, body?.toRequestBody(json)).build()).execute()
    return JSONObject(answer.body!!.string().ifBlank { "{}" })
}

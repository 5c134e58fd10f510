package co.quateto.gap

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val http = OkHttpClient()

/**
 * Calls the stand-in's `api/v3/[path]` as the seeded [user] (`<user>@romashka.test`, password `<user>123`),
 * as a test's setup or check does, and gives the status code and the body.
 */
fun apiCall(method: String, path: String, body: String? = null, user: String = "admin"): Pair<Int, String> {
    val json = "application/json".toMediaType()
    val signIn = http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
        .post("""{"user":{"email":"$user@romashka.test","password":"${user}123"}}""".toRequestBody(json)).build()).execute()
    val token = JSONObject(signIn.body!!.string()).getString("jwt")
    return http.newCall(Request.Builder().url("http://127.0.0.1:8080/api/v3/$path")
        .header("Authorization", "Bearer $token").method(method, body?.toRequestBody(json)).build()).execute()
        .use { it.code to it.body!!.string() }
}

/** [apiCall]'s body as a JSON object (an empty one for an empty body). */
fun api(method: String, path: String, body: String? = null, user: String = "admin"): JSONObject =
    JSONObject(apiCall(method, path, body, user).second.ifBlank { "{}" })

/**
 * Puts the company on a paid plan through the stand-in's test-only call `POST /stand-in/plan` (the app never
 * makes it), as a test of a gated job does before it starts: the plan's [features] and [funnelsLimit], the
 * [addons] turned on ("calls", "email", "touch-whatsapp") and the [licenses] bought. Each call sets the whole
 * state, so what a call leaves out is unpaid again.
 */
fun paidPlan(vararg addons: String, features: List<String> = listOf("crm", "inbox"), funnelsLimit: Int = 10, licenses: Int = 0) =
    standInPlan(JSONObject().put("plan", JSONObject().put("name", "Бизнес").put("default", false)
        .put("features", org.json.JSONArray(features)).put("funnels_limit", funnelsLimit))
        .put("addons", org.json.JSONArray(addons.toList())).put("licenses", licenses))

/** Puts the company back on the seed's unpaid plan: no feature, no add-on, no licence, no funnel within the limit. */
fun unpaidPlan() = standInPlan(JSONObject())

private fun standInPlan(body: JSONObject) =
    http.newCall(Request.Builder().url("http://127.0.0.1:8080/stand-in/plan")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) { "plan: ${it.code}" } }

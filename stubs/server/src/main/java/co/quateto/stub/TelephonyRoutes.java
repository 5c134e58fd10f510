/*
 * A plain stand-in for the telephony provider's sign-in service and the web portal's code exchange
 * that the app's telephony sign-in (app.prinevia.BeelineLoginRepository) calls; neither can be had
 * here. The form login checks a seeded telephony account and sets its session cookie, authorize
 * redirects with a one-time code, and the exchange redirects with the id and token of the app user
 * whose phone number the account carries.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * `POST /cloudpbx/new_auth/loginAction` (form `username`, `password`) answers 401 for a wrong pair,
 * else sets the `mpbx` session cookie; `GET /cloudpbx/oauth/authorize?redirect_uri=` with that cookie
 * redirects to `redirect_uri?code=`; `GET /auth/cloudpbx?code=` redirects with `id` and `token`.
 * Sessions and codes live in memory; a code is used once.
 */
final class TelephonyRoutes {
    /** The seeded telephony accounts: user name to {password, phone number of the matching app user}. */
    private static final Map<String, String[]> ACCOUNTS = Map.of("maria.pbx", new String[]{"pbx-maria", "+79161234502"});
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();

    private TelephonyRoutes() {
    }

    static void register(Api api, Javalin app) {
        app.post("/cloudpbx/new_auth/loginAction", ctx -> {
            String[] account = ACCOUNTS.get(String.valueOf(ctx.formParam("username")));
            if (account == null || !account[0].equals(ctx.formParam("password"))) {
                ctx.status(401).result("Неверный логин или пароль");
                return;
            }
            String session = UUID.randomUUID().toString();
            synchronized (SESSIONS) {
                SESSIONS.put(session, ctx.formParam("username"));
            }
            ctx.header("Set-Cookie", "mpbx=" + session + "; Path=/; HttpOnly");
        });
        app.get("/cloudpbx/oauth/authorize", ctx -> {
            String code = UUID.randomUUID().toString().replace("-", "");
            synchronized (SESSIONS) {
                String user = SESSIONS.get(String.valueOf(ctx.cookie("mpbx")));
                if (user == null || ctx.queryParam("redirect_uri") == null) {
                    ctx.status(401);
                    return;
                }
                CODES.put(code, user);
            }
            ctx.redirect(ctx.queryParam("redirect_uri") + "?code=" + code);
        });
        app.get("/auth/cloudpbx", ctx -> {
            String user;
            synchronized (SESSIONS) {
                user = CODES.remove(String.valueOf(ctx.queryParam("code")));
            }
            JsonObject match = user == null ? null : api.store.all("users").stream()
                .filter(u -> ACCOUNTS.get(user)[1].equals(str(u, "phone_number"))).findFirst().orElse(null);
            if (match == null) {
                ctx.status(401);
                return;
            }
            long id = num(match, "id", -1);
            ctx.redirect("http://" + ctx.host() + "/?id=" + id + "&token=" + api.auth.token(id));
        });
    }
}

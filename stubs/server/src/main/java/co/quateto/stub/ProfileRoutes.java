/*
 * Part of the server stand-in (see Main): it replaces the back end's user statuses, which cannot be
 * had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;
import static co.quateto.stub.Store.num;

/**
 * The profile tab's calls: one's own status, set from the company's statuses and
 * cleared; each change is told to everyone as `user.update`.
 */
final class ProfileRoutes {
    private ProfileRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.PUT, "profile/status", (ctx, me) -> {
            JsonObject status = api.store.get("user_statuses", num(Api.body(ctx), "id", -1));
            if (status == null) throw Api.notFound();
            return setStatus(api, me, status.deepCopy());
        });
        api.on(app, HandlerType.DELETE, "profile/status", (ctx, me) -> setStatus(api, me, null));
    }

    private static JsonObject setStatus(Api api, long me, JsonObject status) {
        JsonObject user = api.store.get("users", me);
        if (status == null) user.remove("user_status");
        else user.add("user_status", status);
        JsonObject view = api.store.user(me);
        api.socket.emit(api.allUserIds(), "user.update", null, u -> api.event("trackable", view));
        return view;
    }
}

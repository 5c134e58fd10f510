/*
 * Part of the server stand-in (see Main): it replaces the back end's push registrations, which cannot
 * be had here.
 */
package co.quateto.stub;

import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import static co.quateto.stub.Store.num;

/**
 * Push registrations: the signed-in user's registered push tokens (the app registers and removes
 * them through `push_registrations` in Api).
 */
final class PushRoutes {
    private PushRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.GET, "push_registrations", (ctx, me) ->
            Api.data(Api.list(api.store.where("push_registrations", r -> num(r, "user_id", -1) == me))));
    }
}

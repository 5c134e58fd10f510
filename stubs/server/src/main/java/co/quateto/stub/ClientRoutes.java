/*
 * Part of the server stand-in (see Main): it replaces the back end's checks on clients (taken phones
 * and e-mails, clients hidden from a user), which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import static co.quateto.stub.Api.V3;
import static co.quateto.stub.Store.num;

/**
 * Clients: a phone or e-mail that another client already has is refused on create and edit
 * (422 on `client.phones` / `client.emails`, the value that clashed, and that client as payload),
 * as the contact import and the client form expect.
 */
final class ClientRoutes {

    private ClientRoutes() {
    }

    static void register(Api api, Javalin app) {
        app.before(V3 + "clients", ctx -> {
            if (ctx.method() == HandlerType.POST) refuseDuplicate(api, ctx, -1);
        });
        app.before(V3 + "clients/{id}", ctx -> {
            if (ctx.method() == HandlerType.PUT) refuseDuplicate(api, ctx, Api.pathId(ctx, "id"));
            if (ctx.method() == HandlerType.GET) refuseHidden(api, ctx, Api.pathId(ctx, "id"));
        });
    }

    /**
     * A client hidden from the user (Store.clientVisible) answers 403, which the client card answers
     * with its access-denied view.
     */
    private static void refuseHidden(Api api, Context ctx, long id) {
        long me = api.auth.userOf(ctx);
        if (me == -1) return;
        synchronized (api.store) {
            JsonObject client = api.store.get("clients", id);
            if (client == null || Store.clientVisible(client, me)) return;
        }
        JsonObject error = new JsonObject();
        error.addProperty("key", "base");
        error.addProperty("code", "forbidden");
        error.addProperty("message", "Нет доступа к клиенту");
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        ctx.status(403);
        Api.json(ctx, answer);
        ctx.skipRemainingHandlers();
    }

    private static void refuseDuplicate(Api api, Context ctx, long self) {
        long me = api.auth.userOf(ctx);
        if (me == -1) return;
        JsonObject body = Api.unwrap(Api.body(ctx), "client");
        for (String field : new String[]{"phones", "emails"}) {
            if (!body.has(field) || !body.get(field).isJsonArray()) continue;
            for (JsonElement value : body.getAsJsonArray(field)) {
                synchronized (api.store) {
                    for (JsonObject other : api.store.where("clients", c -> num(c, "id", -1) != self
                        && c.has(field) && c.get(field).isJsonArray() && c.getAsJsonArray(field).contains(value))) {
                        refuse(ctx, "client." + field, value.getAsString(), api.store.clientView(other, false, me),
                            field.equals("phones") ? "Клиент с таким телефоном уже есть" : "Клиент с такой эл. почтой уже есть");
                        return;
                    }
                }
            }
        }
    }

    private static void refuse(Context ctx, String key, String value, JsonObject client, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("key", key);
        error.addProperty("value", value);
        error.addProperty("message", message);
        error.addProperty("code", "taken");
        JsonObject payload = new JsonObject();
        payload.add("client", client);
        error.add("payload", payload);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        ctx.status(422);
        Api.json(ctx, answer);
        ctx.skipRemainingHandlers();
    }
}

/*
 * Part of the server stand-in (see Main): it replaces the back end's client requests (inbox), their
 * messenger contacts and reply channels, which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.List;

import static co.quateto.stub.Store.num;

/**
 * Client requests (inbox): one request as the conversation screen reads it (`inboxes/{id}`, the
 * bare object), its edit (responsible user, status, read), its snooze, the messenger contacts by
 * id, the reply channels and a chat's external messages by id. Other users see an edit through
 * the `inbox.updated` socket event. A client's messenger contacts are its
 * `interactive_inbox_contact_ids` property (multi_select), set by a client edit that sends it.
 */
final class InboxRoutes {

    private InboxRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.GET, "inboxes/{id}", (ctx, me) -> request(api, Api.pathId(ctx, "id")));
        api.on(app, HandlerType.PUT, "inboxes/{id}", (ctx, me) -> {
            JsonObject request = request(api, Api.pathId(ctx, "id"));
            JsonObject body = Api.unwrap(Api.body(ctx), "inbox");
            Api.merge(request, body, "responsible_user_id", "status", "read");
            if (body.has("status") && !"snoozed".equals(Store.str(request, "status"))) request.add("snooze_at", null);
            return updated(api, request);
        });
        api.on(app, HandlerType.POST, "inboxes/{id}/snoozes", (ctx, me) -> {
            JsonObject request = request(api, Api.pathId(ctx, "id"));
            JsonObject body = Api.body(ctx);
            request.addProperty("status", "snoozed");
            request.add("snooze_at", body.get("snooze_at"));
            return updated(api, request);
        });
        api.on(app, HandlerType.GET, "inbox_contacts", (ctx, me) -> byIds(api, "inbox_contacts", Api.queryLongs(ctx, "ids[]")));
        api.on(app, HandlerType.GET, "inbox_channels", (ctx, me) -> Api.data(Api.list(api.store.all("inbox_channels"))));
        app.before(Api.V3 + "clients/{id}", ctx -> {
            if (ctx.method() != HandlerType.PUT || api.auth.userOf(ctx) == -1) return;
            JsonObject body = Api.unwrap(Api.body(ctx), "client");
            if (!body.has("properties") || !body.get("properties").isJsonArray()) return;
            for (JsonElement sent : body.getAsJsonArray("properties")) {
                if (!sent.isJsonObject() || !CONTACTS.equals(Store.str(sent.getAsJsonObject(), "field"))) continue;
                synchronized (api.store) {
                    JsonObject client = api.store.get("clients", Api.pathId(ctx, "id"));
                    if (client != null) setContacts(client, sent.getAsJsonObject().get("value"));
                }
            }
        });
        api.on(app, HandlerType.GET, "chats/{id}/external_messages", (ctx, me) -> byIds(api, "external_messages", Api.queryLongs(ctx, "ids[]")));
    }

    private static final String CONTACTS = "interactive_inbox_contact_ids";

    private static void setContacts(JsonObject client, JsonElement ids) {
        if (!client.has("properties")) client.add("properties", new JsonArray());
        JsonObject property = null;
        for (JsonElement p : client.getAsJsonArray("properties")) {
            if (CONTACTS.equals(Store.str(p.getAsJsonObject(), "field"))) property = p.getAsJsonObject();
        }
        if (property == null) {
            property = new JsonObject();
            property.addProperty("id", 19010);
            property.addProperty("name", "Контакты в мессенджерах");
            property.addProperty("data_type", "multi_select");
            property.addProperty("entity_type", "Client");
            property.addProperty("field", CONTACTS);
            client.getAsJsonArray("properties").add(property);
        }
        property.add("value", ids == null || !ids.isJsonArray() ? new JsonArray() : ids.deepCopy());
    }

    private static JsonObject request(Api api, long id) {
        JsonObject request = api.store.get("inboxes", id);
        if (request == null) throw Api.notFound();
        return request;
    }

    private static JsonObject updated(Api api, JsonObject request) {
        request.addProperty("updated_at", Store.now());
        // The event carries a copy: emit stamps its own id and key on the object it is given.
        api.socket.emit(api.allUserIds(), "inbox.updated", null, u -> api.event("trackable", request.deepCopy()));
        return request;
    }

    private static JsonObject byIds(Api api, String table, List<Long> ids) {
        return Api.data(Api.list(api.store.where(table, o -> ids.contains(num(o, "id", -1)))));
    }
}

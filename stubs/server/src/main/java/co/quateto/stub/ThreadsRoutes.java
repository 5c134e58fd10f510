/*
 * Part of the server stand-in (see Main): it replaces the back end's important (starred) messages,
 * which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.ArrayList;
import java.util.List;

import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * Important messages (the threads list is Api's `extended_threads`): the signed-in user's starred
 * messages as `important_messages` rows (user_id, message_id, created_at), listed with their
 * chat's name; POST / DELETE `important_messages?message_id=` star and unstar a message.
 */
final class ThreadsRoutes {

    private ThreadsRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.GET, "important_messages", (ctx, me) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : api.store.where("important_messages", r -> num(r, "user_id", -1) == me)) {
                JsonObject view = view(api, row);
                if (view != null) rows.add(view);
            }
            return Api.data(Api.list(rows));
        });
        api.on(app, HandlerType.POST, "important_messages", (ctx, me) -> {
            long messageId = Api.queryLong(ctx, "message_id", -1);
            if (api.store.get("messages", messageId) == null) throw Api.notFound();
            List<JsonObject> existing = mine(api, me, messageId);
            JsonObject row = existing.isEmpty() ? null : existing.get(0);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("user_id", me);
                row.addProperty("message_id", messageId);
                row.addProperty("created_at", Store.now());
                api.store.insert("important_messages", row);
            }
            return Api.data(view(api, row));
        });
        api.on(app, HandlerType.DELETE, "important_messages", (ctx, me) -> {
            for (JsonObject row : mine(api, me, Api.queryLong(ctx, "message_id", -1))) api.store.remove("important_messages", num(row, "id", -1));
            return null;
        });
    }

    private static List<JsonObject> mine(Api api, long me, long messageId) {
        return api.store.where("important_messages", r -> num(r, "user_id", -1) == me && num(r, "message_id", -1) == messageId);
    }

    /** co.quateto.core.model.ImportantMessage: id, chat_name, created_at, message (marked important). */
    private static JsonObject view(Api api, JsonObject row) {
        JsonObject message = api.store.get("messages", num(row, "message_id", -1));
        if (message == null) return null;
        JsonObject chat = api.store.get("chats", num(message, "chat_id", -1));
        JsonObject view = new JsonObject();
        view.add("id", row.get("id"));
        view.addProperty("chat_name", chat == null ? "" : str(chat, "name"));
        view.add("created_at", row.get("created_at"));
        JsonObject shown = api.store.messageView(message);
        shown.addProperty("important", true);
        view.add("message", shown);
        return view;
    }
}

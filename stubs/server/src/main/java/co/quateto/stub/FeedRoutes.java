/*
 * Part of the server stand-in (see Main): it replaces the back end's activity feed, which cannot be
 * had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static co.quateto.stub.Api.contains;
import static co.quateto.stub.Api.data;
import static co.quateto.stub.Api.list;
import static co.quateto.stub.Api.query;
import static co.quateto.stub.Api.queryLong;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * The activity feed: the "feed" table, newest first, by kind (kinds[]; "all"
 * or none for every kind) and text; paged from event_id towards older ("early") or newer
 * ("later") events. Each event carries its author and its subject (task, client or chat).
 */
final class FeedRoutes {

    private FeedRoutes() {
    }

    static void register(Api api, Javalin app) {
        Store store = api.store;
        api.on(app, HandlerType.GET, "feed", (ctx, me) -> {
            String kind = query(ctx, "kinds[]");
            String q = query(ctx, "query");
            long anchor = queryLong(ctx, "event_id", 0);
            boolean later = "later".equals(query(ctx, "direction"));
            int limit = (int) queryLong(ctx, "limit", 30);
            List<JsonObject> events = store.all("feed").stream()
                .filter(e -> kind == null || kind.isEmpty() || kind.equals("all") || kind.equalsIgnoreCase(str(e, "kind")))
                .filter(e -> contains(str(e, "body"), q))
                .filter(e -> anchor == 0 || (later ? num(e, "id", 0) > anchor : num(e, "id", 0) < anchor))
                .sorted(Comparator.comparingLong((JsonObject e) -> num(e, "id", 0)).reversed())
                .collect(Collectors.toList());
            if (later && events.size() > limit) events = events.subList(events.size() - limit, events.size());
            return data(list(events.stream().limit(limit).map(e -> view(store, e, me)).collect(Collectors.toList())));
        });
    }

    private static JsonObject view(Store store, JsonObject event, long me) {
        JsonObject view = event.deepCopy();
        view.add("user", store.user(num(event, "user_id", 1)));
        JsonObject task = store.get("tasks", num(event, "task_id", -1));
        JsonObject client = store.get("clients", num(event, "client_id", -1));
        JsonObject chat = store.get("chats", num(event, "chat_id", -1));
        if (task != null) view.add("subject", store.taskView(task, me));
        else if (client != null) view.add("subject", store.clientView(client, true, me));
        else if (chat != null) view.add("subject", store.chatView(chat, me));
        JsonObject properties = new JsonObject();
        if (event.has("phone_number")) properties.add("phone_number", event.get("phone_number"));
        view.add("properties", properties);
        return view;
    }
}

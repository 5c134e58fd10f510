package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static co.quateto.stub.Store.array;
import static co.quateto.stub.Store.bool;
import static co.quateto.stub.Store.ids;
import static co.quateto.stub.Store.now;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * The REST side of the stand-in: the paths under /api/v3/ that the app's repositories call, with the
 * request and response shapes their models decode. Reads and writes go to the in-memory {@link Store};
 * every change is also sent to the connected sockets through {@link SocketIo#emit}.
 */
final class Api {

    /** A failed request, answered with the app's error body (com.belbero.networking.ApiErrors). */
    static final class ApiException extends RuntimeException {
        final int status;
        final String key;
        final String code;

        ApiException(int status, String key, String code, String message) {
            super(message);
            this.status = status;
            this.key = key;
            this.code = code;
        }
    }

    @FunctionalInterface
    interface Route {
        Object handle(Context ctx, long me);
    }

    static final String V3 = "/api/v3/";

    final Store store;
    final Auth auth;
    final SocketIo socket;

    Api(Store store, Auth auth, SocketIo socket) {
        this.store = store;
        this.auth = auth;
        this.socket = socket;
    }

    // ---- plumbing

    static JsonObject errors(String key, String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("key", key);
        error.add("value", JsonNull.INSTANCE);
        error.addProperty("message", message);
        error.addProperty("code", code);
        error.add("payload", JsonNull.INSTANCE);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", list);
        return body;
    }

    static void json(Context ctx, JsonElement body) {
        ctx.contentType("application/json; charset=utf-8").result(Store.GSON.toJson(body));
    }

    static ApiException notFound() {
        return new ApiException(404, "base", "not_found", "Не найдено");
    }

    static ApiException invalid(String key, String message) {
        return new ApiException(422, key, "blank", message);
    }

    /**
     * A route of the signed-in user. A suspended user, or one of a blocked company, gets 401 (the app
     * opens its blocking screen) from all but bootstrap, which tells why, and the push registrations
     * of a sign-in and a log-out.
     */
    void on(Javalin app, HandlerType type, String path, Route route) {
        boolean open = path.equals("bootstrap") || path.equals("push_registrations");
        app.addHttpHandler(type, V3 + path, ctx -> {
            long me = auth.userOf(ctx);
            if (me == -1) throw new ApiException(401, "system", "unauthorized", "Требуется вход");
            Object result;
            synchronized (store) {
                if (!open && store.blocking(me) != null) {
                    throw new ApiException(401, "system", "unauthorized", "Доступ приостановлен");
                }
                result = route.handle(ctx, me);
            }
            if (result instanceof JsonElement) json(ctx, (JsonElement) result);
            else json(ctx, new JsonObject());
        });
    }

    static JsonObject data(JsonElement value) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", value);
        return envelope;
    }

    static JsonArray list(Collection<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    static JsonObject body(Context ctx) {
        String text = ctx.body();
        if (text == null || text.isBlank()) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new ApiException(400, "base", "invalid", "Тело запроса не JSON");
        }
    }

    /** The object under key (e.g. {"client": {...}}), or the body itself. */
    static JsonObject unwrap(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : body;
    }

    static String query(Context ctx, String name) {
        String value = ctx.queryParam(name);
        return value == null || value.isBlank() ? null : value;
    }

    static long queryLong(Context ctx, String name, long fallback) {
        String value = query(ctx, name);
        if (value == null) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static List<Long> queryLongs(Context ctx, String name) {
        List<Long> result = new ArrayList<>();
        for (String value : ctx.queryParams(name)) {
            for (String part : value.split(",")) {
                try {
                    if (!part.isBlank()) result.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return result;
    }

    static long pathId(Context ctx, String name) {
        try {
            return Long.parseLong(ctx.pathParam(name));
        } catch (NumberFormatException e) {
            throw notFound();
        }
    }

    static boolean contains(String text, String query) {
        return query == null || (text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }

    static long time(JsonElement value) {
        if (value == null || value.isJsonNull()) return 0;
        try {
            return OffsetDateTime.parse(value.getAsString()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    /** Copies the given keys of from into to; a JSON null clears. */
    static void merge(JsonObject to, JsonObject from, String... keys) {
        for (String key : keys) {
            if (from.has(key)) to.add(key, from.get(key).deepCopy());
        }
    }

    /** Whether a value of the entity's properties (those with this field, or any) holds one of the tags (any without tags). */
    static boolean tagged(JsonObject entity, List<Long> tagIds, String field) {
        if (tagIds.isEmpty()) return true;
        JsonElement properties = entity.get("properties");
        if (properties == null || !properties.isJsonArray()) return false;
        for (JsonElement property : properties.getAsJsonArray()) {
            if (field != null && !field.equals(str(property.getAsJsonObject(), "field"))) continue;
            if (ids(property.getAsJsonObject(), "value").stream().anyMatch(tagIds::contains)) return true;
        }
        return false;
    }

    static <T> List<T> page(List<T> items, int per) {
        return per > 0 && items.size() > per ? new ArrayList<>(items.subList(0, per)) : items;
    }

    List<Long> allUserIds() {
        return store.all("users").stream().map(u -> num(u, "id", -1)).collect(Collectors.toList());
    }

    JsonObject event(String trackableKey, JsonElement trackable) {
        JsonObject event = new JsonObject();
        event.add(trackableKey, trackable);
        return event;
    }

    JsonObject idOnly(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    // ---- routes

    void register(Javalin app) {
        app.exception(ApiException.class, (e, ctx) -> {
            ctx.attribute("answered", true);
            ctx.status(e.status);
            json(ctx, errors(e.key, e.getMessage(), e.code));
        });
        app.exception(Exception.class, (e, ctx) -> {
            e.printStackTrace();
            ctx.status(500);
            json(ctx, errors("system", String.valueOf(e), "server_error"));
        });
        app.error(404, ctx -> {
            if (ctx.attribute("answered") == null) json(ctx, errors("base", "Нет такого адреса: " + ctx.path(), "not_found"));
        });
        app.post("/users/sign_in", this::signIn);
        app.post(V3 + "users/sign_in", this::signIn);

        registerSession(app);
        registerUsers(app);
        registerChats(app);
        registerMessages(app);
        registerCallsEmailsThreads(app);
        registerClients(app);
        registerFunnels(app);
        registerDeals(app);
        registerTasks(app);
        registerProducts(app);
        registerChatRolesAndSharing(app);
        ProfileRoutes.register(this, app);
        PushRoutes.register(this, app);
        AnalyticsRoutes.register(this, app);
        LeadsRoutes.register(this, app);
        ClientRoutes.register(this, app);
        UserRoutes.register(this, app);
        InboxRoutes.register(this, app);
        FeedRoutes.register(this, app);
        TagsRoutes.register(this, app);
        OrganizationRoutes.register(this, app);
        CompanyRoutes.register(this, app);
        FieldsRoutes.register(this, app);
        ThreadsRoutes.register(this, app);
        S3Routes.register(this, app);
        GalleryRoutes.register(this, app);
        ChatDetailsRoutes.register(this, app);
        TelephonyRoutes.register(this, app);
    }

    /**
     * Channel editors (`manager_ids`) and owner, message share links, extended threads (threads
     * with their message and chat) and the confirmation e-mail resend.
     */
    private void registerChatRolesAndSharing(Javalin app) {
        for (HandlerType type : new HandlerType[]{HandlerType.POST, HandlerType.DELETE}) {
            on(app, type, "chats/{id}/managers/{userId}", (ctx, me) -> {
                JsonObject chat = visibleChat(ctx, me);
                Set<Long> managers = new LinkedHashSet<>(ids(chat, "manager_ids"));
                if (type == HandlerType.POST) managers.add(pathId(ctx, "userId")); else managers.remove(pathId(ctx, "userId"));
                chat.add("manager_ids", array(managers));
                chatChanged(chat, "chat.update", me);
                return null;
            });
        }
        on(app, HandlerType.PUT, "chats/{id}/owner", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            long owner = queryLong(ctx, "user_id", num(unwrap(body(ctx), "chat"), "user_id", -1));
            if (store.get("users", owner) == null) throw invalid("chat.user_id", "Выберите сотрудника");
            chat.addProperty("owner_id", owner);
            chatChanged(chat, "chat.update", me);
            return null;
        });
        on(app, HandlerType.GET, "messages/{id}/share", (ctx, me) -> {
            JsonObject message = ownMessage(ctx, me);
            if (!message.has("share_token")) message.addProperty("share_token", UUID.randomUUID().toString().replace("-", ""));
            JsonObject shared = new JsonObject();
            shared.add("token", message.get("share_token"));
            shared.addProperty("url", "http://" + ctx.host() + "/shared/" + str(message, "share_token"));
            return data(shared);
        });
        on(app, HandlerType.GET, "extended_threads", (ctx, me) -> {
            long cursor = queryLong(ctx, "cursor[id]", 0);
            List<JsonObject> threads = new ArrayList<>();
            for (JsonObject thread : store.all("threads")) {
                JsonObject message = store.get("messages", num(thread, "message_id", -1));
                JsonObject chat = store.get("chats", num(thread, "chat_id", -1));
                if (message == null || chat == null || !visible(chat, me)) continue;
                if (cursor > 0 && num(thread, "id", -1) <= cursor) continue;
                // unread=true/false: only the threads whose own chat has (or has no) unread messages for me.
                if (ctx.queryParam("unread") != null && Boolean.parseBoolean(ctx.queryParam("unread")) != store.unread(chat, me) > 0) continue;
                JsonObject view = new JsonObject();
                view.add("id", thread.get("id"));
                view.add("updated_at", thread.get("updated_at"));
                view.add("relevant_message_chat_name", chat.get("name"));
                view.add("message", store.messageView(message));
                view.add("chat", store.chatView(chat, me));
                JsonArray last = new JsonArray();
                if ("thread".equals(str(chat, "parent_entity_type"))) {
                    List<JsonObject> replies = store.messagesOf(num(chat, "id", -1));
                    for (JsonObject reply : replies.subList(Math.max(0, replies.size() - 3), replies.size())) last.add(store.messageView(reply));
                }
                view.add("chat_last_messages", last);
                threads.add(view);
            }
            return data(list(page(threads, (int) queryLong(ctx, "limit", 0))));
        });
        on(app, HandlerType.POST, "profile/resend_confirmation", (ctx, me) -> {
            // The letters asked for are counted on the user (shown with it), as a mail log would keep them.
            JsonObject user = store.get("users", me);
            user.addProperty("confirmation_sends", num(user, "confirmation_sends", 0) + 1);
            return null;
        });
    }

    private void signIn(Context ctx) {
        JsonObject user = unwrap(body(ctx), "user");
        long id;
        synchronized (store) {
            id = auth.signIn(str(user, "email"), str(user, "password"));
        }
        if (id == -1) throw new ApiException(422, "system", "error_message", "Неверный адрес эл. почты или пароль");
        JsonObject answer = new JsonObject();
        answer.addProperty("current_user_id", id);
        answer.addProperty("token", auth.token(id));
        answer.addProperty("jwt", auth.jwt(id));
        json(ctx, answer);
    }

    // ---- session: bootstrap, tokens, push registrations, counters, profile

    private JsonObject counters(long me) {
        int discussions = 0;
        int deals = 0;
        int threads = 0;
        JsonObject funnels = new JsonObject();
        for (JsonObject chat : store.all("chats")) {
            if (!ids(chat, "member_ids").contains(me) || store.unread(chat, me) == 0) continue;
            if ("deal".equals(str(chat, "chat_subtype"))) {
                deals++;
                JsonObject stage = store.get("stages", num(chat, "deal_stage_id", -1));
                if (stage != null) {
                    String funnel = String.valueOf(num(stage, "funnel_id", -1));
                    funnels.addProperty(funnel, (funnels.has(funnel) ? funnels.get(funnel).getAsInt() : 0) + 1);
                }
            } else if ("thread".equals(str(chat, "chat_subtype"))) {
                threads++;
            } else {
                discussions++;
            }
        }
        JsonObject counters = new JsonObject();
        counters.addProperty("discussions", discussions);
        counters.addProperty("deals", deals);
        counters.addProperty("threads", threads);
        counters.addProperty("tasks", urgentTasks(me));
        counters.add("funnels", funnels);
        return counters;
    }

    private void registerSession(Javalin app) {
        on(app, HandlerType.GET, "bootstrap", (ctx, me) -> {
            JsonObject b = new JsonObject();
            b.add("profile", store.profile(me, auth.token(me), auth.jwt(me)));
            b.add("user", store.user(me));
            b.add("company", store.companyView());
            b.add("plan", store.plan.deepCopy());
            b.add("s3", S3Routes.settings(ctx));
            b.add("addons", BillingRoutes.addons(store));
            b.add("custom_properties", list(store.all("custom_properties")));
            b.add("group_tags", list(store.where("tags", t -> "group_tags".equals(str(t, "property"))).stream()
                .map(store::tagView).collect(Collectors.toList())));
            b.add("online_user_ids", array(socket.onlineUserIds()));
            b.add("counters", counters(me));
            return b;
        });
        on(app, HandlerType.GET, "counters", (ctx, me) -> data(counters(me)));
        on(app, HandlerType.POST, "tokens", (ctx, me) -> {
            JsonObject token = new JsonObject();
            token.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            return data(token);
        });
        on(app, HandlerType.POST, "push_registrations", (ctx, me) -> {
            JsonObject body = body(ctx);
            // A token registered again (each sign-in) replaces its earlier registration.
            store.where("push_registrations", r -> num(r, "user_id", -1) == me
                    && Objects.equals(str(r, "push_token"), str(body, "push_token")))
                .forEach(r -> store.remove("push_registrations", num(r, "id", -1)));
            JsonObject registration = new JsonObject();
            registration.addProperty("user_id", me);
            registration.add("push_token", body.get("push_token"));
            registration.add("installation_id", body.get("installation_id"));
            registration.add("platform", body.has("platform") ? body.get("platform") : null);
            registration.addProperty("created_at", now());
            store.insert("push_registrations", registration);
            return null;
        });
        on(app, HandlerType.DELETE, "push_registrations", (ctx, me) -> {
            String token = query(ctx, "push_token");
            store.where("push_registrations", r -> num(r, "user_id", -1) == me
                    && (token == null || token.equals(str(r, "push_token"))))
                .forEach(r -> store.remove("push_registrations", num(r, "id", -1)));
            return null;
        });
        on(app, HandlerType.PATCH, "profile", (ctx, me) -> {
            JsonObject user = store.get("users", me);
            JsonObject body = unwrap(body(ctx), "user");
            merge(user, body, "name", "last_name", "nickname", "email", "phone_number", "department");
            JsonObject view = store.user(me);
            socket.emit(allUserIds(), "user.update", null, u -> event("trackable", view));
            return view;
        });
        on(app, HandlerType.GET, "profile/statuses", (ctx, me) -> list(store.all("user_statuses")));
        // The company screens (CompanyRepository): its name, the sub-companies and the invite link's token.
        on(app, HandlerType.PUT, "company", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "company");
            if (body.has("name") && !body.get("name").isJsonNull()) store.company.add("name", body.get("name").deepCopy());
            return new JsonObject();
        });
        // The sub-companies of the company that `query` names (by name or id), each with who granted it.
        on(app, HandlerType.GET, "sub_companies", (ctx, me) -> {
            String q = query(ctx, "query");
            boolean ours = q != null && (q.equalsIgnoreCase(str(store.company, "name")) || q.equals(store.companyWorkspace()));
            List<JsonObject> companies = ours ? store.all("sub_companies") : List.of();
            return data(list(page(companies.stream().map(c -> {
                JsonObject v = Store.strip(c);
                v.remove("user_id");
                v.add("user", store.user(num(c, "user_id", -1)));
                return v;
            }).collect(Collectors.toList()), (int) queryLong(ctx, "per", 0))));
        });
        // Telephony: the connector is the company's virtual phones in use; a company without one answers
        // 404 (CallsRepository.needsTelephonyConfiguration). The virtual phones come under the data envelope.
        on(app, HandlerType.GET, "pbx/connector", (ctx, me) -> {
            List<JsonObject> phones = store.where("virtual_phones", p -> str(p, "archived_at") == null);
            if (phones.isEmpty()) throw notFound();
            return data(list(phones));
        });
        on(app, HandlerType.GET, "virtual_phones", (ctx, me) -> data(list(store.all("virtual_phones"))));
        on(app, HandlerType.GET, "panel/invite_links", (ctx, me) -> {
            JsonObject token = new JsonObject();
            // A new link each time it is asked for (the invite screen's refresh).
            token.addProperty("token", "c" + num(store.company, "id", 1) + "u" + me + "-" + UUID.randomUUID().toString().substring(0, 8));
            return data(token);
        });
    }

    // ---- users and employees

    private void registerUsers(Javalin app) {
        Route employees = (ctx, me) -> {
            int per = (int) Math.max(queryLong(ctx, "per", queryLong(ctx, "limit", 0)), 0);
            int pageNo = (int) Math.max(queryLong(ctx, "page", 1), 1);
            List<JsonObject> users = store.all("users").stream().map(store::userView).collect(Collectors.toList());
            if (per > 0) users = users.stream().skip((long) (pageNo - 1) * per).limit(per).collect(Collectors.toList());
            return data(list(users));
        };
        on(app, HandlerType.GET, "panel/employees", employees);
        on(app, HandlerType.GET, "employees", employees);
        on(app, HandlerType.GET, "friends", (ctx, me) -> {
            List<Long> only = queryLongs(ctx, "ids[]");
            long cursor = queryLong(ctx, "cursor", 0);
            String q = query(ctx, "query");
            List<JsonObject> users = store.all("users").stream()
                .filter(u -> only.isEmpty() || only.contains(num(u, "id", -1)))
                .filter(u -> num(u, "id", -1) > cursor)
                .map(store::userView)
                .filter(u -> q == null || contains(str(u, "display_name"), q) || contains(str(u, "email"), q))
                .collect(Collectors.toList());
            return data(list(page(users, (int) queryLong(ctx, "limit", 0))));
        });
        on(app, HandlerType.GET, "preview/employees", (ctx, me) -> {
            long after = queryLong(ctx, "after_id", 0);
            String q = query(ctx, "q");
            List<JsonObject> users = store.all("users").stream()
                .filter(u -> num(u, "id", -1) > after)
                .filter(u -> q == null || contains(store.displayName(u), q))
                .map(u -> store.assigned(num(u, "id", -1)))
                .collect(Collectors.toList());
            return data(list(page(users, (int) queryLong(ctx, "limit", 0))));
        });
        on(app, HandlerType.GET, "friends/presence", (ctx, me) -> {
            Set<Long> online = socket.onlineUserIds();
            List<Long> only = queryLongs(ctx, "ids[]");
            List<JsonObject> states = new ArrayList<>();
            for (Long id : only.isEmpty() ? allUserIds() : only) {
                JsonObject state = new JsonObject();
                state.addProperty("id", id);
                state.addProperty("status", online.contains(id) ? "online" : "offline");
                states.add(state);
            }
            return data(list(states));
        });
        on(app, HandlerType.POST, "panel/employees", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "user");
            String email = str(body, "email");
            if (email == null || !email.contains("@")) throw invalid("user.email", "Введите адрес эл. почты");
            if (!store.where("users", u -> email.equalsIgnoreCase(str(u, "email"))).isEmpty()) {
                throw new ApiException(422, "user.email", "taken", "Этот адрес уже занят");
            }
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("company_role", "user");
            user.addProperty("confirmed", false);
            user.addProperty("nickname", email.substring(0, email.indexOf('@')));
            store.insert("users", user);
            JsonObject view = store.userView(user);
            socket.emit(allUserIds(), "user.update", null, u -> event("trackable", view));
            return data(view);
        });
        on(app, HandlerType.PUT, "panel/employees/{id}", (ctx, me) -> {
            JsonObject user = store.get("users", pathId(ctx, "id"));
            if (user == null) throw notFound();
            merge(user, unwrap(body(ctx), "user"), "name", "last_name", "nickname", "email", "phone_number",
                "department", "company_role");
            JsonObject view = store.userView(user);
            socket.emit(allUserIds(), "user.update", null, u -> event("trackable", view));
            return data(view);
        });
        for (String change : new String[]{"disable", "enable"}) {
            on(app, HandlerType.PUT, "panel/employees/{id}/" + change, (ctx, me) -> {
                JsonObject user = store.get("users", pathId(ctx, "id"));
                if (user == null) throw notFound();
                user.addProperty("suspended", change.equals("disable"));
                JsonObject view = store.userView(user);
                socket.emit(allUserIds(), "user.update", null, u -> event("trackable", view));
                return null;
            });
        }
        on(app, HandlerType.DELETE, "panel/employees/{id}", (ctx, me) -> {
            long id = pathId(ctx, "id");
            if (store.remove("users", id) == null) throw notFound();
            return null;
        });
        // Admin company search (co.quateto.core.model.AdminCompany, a bare list): the stand-in's one
        // company when its name or one of its employees matches the query; each employee carries the
        // token an admin signs in with, and the company its blocking (is_blocked, ban: why). Only admins
        // may ask.
        on(app, HandlerType.GET, "admin/companies", (ctx, me) -> {
            if (!store.isAdmin(me)) throw new ApiException(403, "base", "forbidden", "Нет доступа");
            String q = query(ctx, "query");
            List<JsonObject> users = store.where("users", store::inCompany);
            boolean matches = contains(str(store.company, "name"), q) || users.stream().anyMatch(u ->
                contains(store.displayName(u), q) || contains(str(u, "email"), q) || contains(str(u, "phone_number"), q));
            JsonArray companies = new JsonArray();
            if (!matches) return companies;
            JsonArray staff = new JsonArray();
            JsonObject owner = new JsonObject();
            for (JsonObject u : users) {
                long id = num(u, "id", -1);
                JsonObject employee = new JsonObject();
                employee.addProperty("id", id);
                employee.addProperty("full_name", store.displayName(u));
                employee.addProperty("company_role", str(u, "company_role"));
                employee.addProperty("phone_number", str(u, "phone_number") == null ? "" : str(u, "phone_number"));
                employee.addProperty("token", auth.token(id));
                staff.add(employee);
                if (owner.size() == 0 && "admin".equals(str(u, "company_role"))) {
                    owner.addProperty("id", id);
                    owner.addProperty("email", str(u, "email"));
                    owner.addProperty("phone_number", str(u, "phone_number") == null ? "" : str(u, "phone_number"));
                }
            }
            JsonObject company = new JsonObject();
            company.addProperty("id", num(store.company, "id", 1));
            company.addProperty("name", str(store.company, "name"));
            String blocking = store.companyBlocking();
            company.addProperty("is_blocked", blocking != null);
            company.addProperty("ban", blocking == null ? "" : blocking);
            company.add("owner", owner);
            company.add("employees", staff);
            companies.add(company);
            return companies;
        });
        on(app, HandlerType.GET, "group_tags/{id}/users", (ctx, me) -> {
            JsonObject tag = store.get("tags", pathId(ctx, "id"));
            if (tag == null) throw notFound();
            List<JsonObject> users = ids(tag, "user_ids").stream().map(id -> store.get("users", id))
                .filter(Objects::nonNull).map(store::userView).collect(Collectors.toList());
            return data(list(users));
        });
        // Tags of a property ("group_tags", "list_tags" or a custom property id), by ids[] or by
        // excluded_ids[], cursor (last id) and query.
        on(app, HandlerType.GET, "custom_properties/{property}/custom_tags", (ctx, me) -> {
            String property = ctx.pathParam("property");
            List<Long> only = queryLongs(ctx, "ids[]");
            List<Long> excluded = queryLongs(ctx, "excluded_ids[]");
            long cursor = queryLong(ctx, "cursor", 0);
            String q = query(ctx, "query");
            List<JsonObject> tags = store.where("tags", t -> property.equals(str(t, "property"))).stream()
                .filter(t -> only.isEmpty() || only.contains(num(t, "id", -1)))
                .filter(t -> !excluded.contains(num(t, "id", -1)) && num(t, "id", -1) > cursor)
                .filter(t -> contains(str(t, "name"), q))
                .map(store::tagView)
                .collect(Collectors.toList());
            return data(list(page(tags, (int) queryLong(ctx, "limit", 0))));
        });
        for (String entity : new String[]{"clients", "organizations", "funnels", "deals"}) {
            registerAssignees(app, entity);
        }
    }

    /** {clients|organizations|funnels|deals}/{id}/users[/assign|/unassign] (AssignedRepository). */
    private void registerAssignees(Javalin app, String entity) {
        String table = entity.equals("deals") ? "chats" : entity;
        String key = entity.equals("deals") ? "responsible_user_ids" : "user_ids";
        on(app, HandlerType.GET, entity + "/{id}/users", (ctx, me) -> {
            JsonObject item = store.get(table, pathId(ctx, "id"));
            if (item == null) throw notFound();
            List<Long> assigned = ids(item, key);
            boolean unassigned = "true".equals(query(ctx, "unassigned"));
            long after = queryLong(ctx, "id", 0);
            String q = query(ctx, "query");
            List<JsonObject> users = store.all("users").stream()
                .filter(u -> assigned.contains(num(u, "id", -1)) != unassigned)
                .filter(u -> num(u, "id", -1) > after)
                .filter(u -> contains(store.displayName(u), q))
                .map(store::userView).collect(Collectors.toList());
            return data(list(page(users, (int) queryLong(ctx, "limit", 0))));
        });
        for (String action : new String[]{"assign", "unassign"}) {
            on(app, HandlerType.POST, entity + "/{id}/users/" + action, (ctx, me) -> {
                JsonObject item = store.get(table, pathId(ctx, "id"));
                if (item == null) throw notFound();
                Set<Long> assigned = new LinkedHashSet<>(ids(item, key));
                JsonArray failed = new JsonArray();
                for (Long userId : ids(body(ctx), "user_ids")) {
                    if (store.get("users", userId) == null) failed.add(userId);
                    else if (action.equals("assign")) assigned.add(userId);
                    else assigned.remove(userId);
                }
                item.add(key, array(assigned));
                changed(entity, item, me);
                JsonObject answer = new JsonObject();
                answer.add("failed_user_ids", failed);
                return answer;
            });
        }
    }

    /** Tells the users who see the client (Store.clientVisible) that it changed, each as they see it. */
    private void clientEvent(JsonObject client, String key) {
        socket.emit(allUserIds(), key, null,
            u -> Store.clientVisible(client, u) ? event("trackable", store.clientView(client, true, u)) : null);
    }

    /** Tells the sockets that an entity of this kind changed. */
    private void changed(String entity, JsonObject item, long me) {
        switch (entity) {
            case "clients" -> clientEvent(item, "client.updated");
            case "organizations" -> socket.emit(allUserIds(), "organization.updated", null,
                u -> event("trackable", store.organizationView(item, false, u)));
            case "funnels" -> socket.emit(allUserIds(), "funnel.updated", null,
                u -> event("trackable", store.funnelView(item, u)));
            default -> chatChanged(item, "chat.update", me);
        }
    }

    // ---- chats

    private boolean visible(JsonObject chat, long me) {
        return ids(chat, "member_ids").contains(me) || "deal".equals(str(chat, "chat_subtype"));
    }

    private JsonObject visibleChat(Context ctx, long me) {
        JsonObject chat = store.get("chats", pathId(ctx, "id"));
        if (chat == null) throw notFound();
        if (!visible(chat, me)) throw new ApiException(403, "base", "forbidden", "Нет доступа к чату");
        return chat;
    }

    /** Who hears about a chat: its members, and everyone for deals. */
    private Collection<Long> audience(JsonObject chat) {
        return "deal".equals(str(chat, "chat_subtype")) ? allUserIds() : ids(chat, "member_ids");
    }

    private void chatChanged(JsonObject chat, String key, long me) {
        JsonObject owner = store.user(me);
        socket.emit(audience(chat), key, chat, u -> {
            JsonObject event = event("trackable", store.chatView(chat, u));
            event.add("owner", owner);
            return event;
        });
    }

    private List<JsonObject> sortedChats(List<JsonObject> views) {
        views.sort(Comparator.comparing((JsonObject c) -> !bool(c, "favorited"))
            .thenComparing(c -> -time(c.get("last_message_at")))
            .thenComparing(c -> -num(c, "id", 0)));
        return views;
    }

    /** Chats after the anchor chat (chat_id) in list order, at most per. */
    private static List<JsonObject> afterAnchor(List<JsonObject> items, long anchorId, int per) {
        List<JsonObject> result = new ArrayList<>(items);
        if (anchorId > 0) {
            int at = -1;
            for (int i = 0; i < result.size(); i++) if (num(result.get(i), "id", -1) == anchorId) at = i;
            result = at < 0 ? result : new ArrayList<>(result.subList(at + 1, result.size()));
        }
        return page(result, per);
    }

    private void registerChats(Javalin app) {
        on(app, HandlerType.GET, "chats", (ctx, me) -> {
            if (!ctx.queryParams("thread_ids[]").isEmpty()) {
                // The threads' own chats: those whose parent entity is one of the threads asked for.
                List<Long> threadIds = queryLongs(ctx, "thread_ids[]");
                JsonArray chats = new JsonArray();
                for (JsonObject chat : store.all("chats")) {
                    if ("thread".equals(str(chat, "parent_entity_type")) && threadIds.contains(num(chat, "parent_entity_id", -1)) && visible(chat, me)) chats.add(store.chatView(chat, me));
                }
                JsonObject answer = new JsonObject();
                answer.add("records", chats);
                return answer;
            }
            String type = query(ctx, "type");
            String q = query(ctx, "query");
            String state = query(ctx, "state");
            List<Long> userIds = queryLongs(ctx, "user_ids[]");
            long funnelId = queryLong(ctx, "funnel_id", -1);
            long stageId = queryLong(ctx, "stage_id", -1);
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject chat : store.all("chats")) {
                if (!visible(chat, me)) continue;
                String subtype = str(chat, "chat_subtype") == null ? "discussion" : str(chat, "chat_subtype");
                if (type != null && !type.equals(subtype)) continue;
                boolean deal = subtype.equals("deal");
                // The lists show active chats: an archived discussion is left out (a deal's state says whether it is active).
                if (!deal && bool(chat, "archived")) continue;
                List<Long> people = ids(chat, deal ? "responsible_user_ids" : "member_ids");
                if (!userIds.isEmpty() && (deal ? userIds.stream().noneMatch(people::contains) : !people.containsAll(userIds))) continue;
                if (deal && state != null && !state.equals(str(chat, "deal_state") == null ? "working" : str(chat, "deal_state"))) continue;
                if (stageId != -1 && num(chat, "deal_stage_id", -2) != stageId) continue;
                if (funnelId != -1) {
                    JsonObject stage = store.get("stages", num(chat, "deal_stage_id", -1));
                    if (stage == null || num(stage, "funnel_id", -1) != funnelId) continue;
                }
                JsonObject view = store.chatView(chat, me);
                if (!contains(str(view, "name"), q)) continue;
                views.add(view);
            }
            JsonObject answer = new JsonObject();
            answer.add("records", list(afterAnchor(sortedChats(views), queryLong(ctx, "chat_id", 0),
                (int) queryLong(ctx, "per", 30))));
            return answer;
        });
        on(app, HandlerType.GET, "messages/search/chats", (ctx, me) -> {
            String q = query(ctx, "query");
            String type = query(ctx, "type");
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject chat : store.all("chats")) {
                if (!visible(chat, me) || (type != null && !type.equals(str(chat, "chat_subtype")))) continue;
                long chatId = num(chat, "id", -1);
                if (q == null || store.messagesOf(chatId).stream().anyMatch(m -> contains(str(m, "content"), q))) {
                    views.add(store.chatView(chat, me));
                }
            }
            return list(page(sortedChats(views), (int) queryLong(ctx, "per", 30)));
        });
        // The chat screen reads the chat from "data"; other callers read its fields at the top level.
        on(app, HandlerType.GET, "chats/{id}", (ctx, me) -> {
            JsonObject chat = store.chatView(visibleChat(ctx, me), me);
            chat.add("data", chat.deepCopy());
            return chat;
        });
        on(app, HandlerType.POST, "chats", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "chat");
            Set<Long> members = new LinkedHashSet<>();
            members.add(me);
            members.addAll(ids(body, "member_ids"));
            if (body.has("user_id")) members.add(num(body, "user_id", me));
            // No name, one other user and no group tags: the app's create-chat screen asks for a direct chat.
            boolean personal = bool(body, "personal") || ((str(body, "name") == null || str(body, "name").isBlank())
                && members.size() == 2 && ids(body, "group_tag_ids").isEmpty());
            if (personal) {
                if (members.size() != 2) throw invalid("chat.member_ids", "Выберите собеседника");
                for (JsonObject chat : store.all("chats")) {
                    if (bool(chat, "personal") && new LinkedHashSet<>(ids(chat, "member_ids")).equals(members)) {
                        return data(store.chatView(chat, me));
                    }
                }
            } else if (str(body, "name") == null || str(body, "name").isBlank()) {
                throw invalid("chat.name", "Введите название");
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("name", personal ? "" : str(body, "name").trim());
            chat.addProperty("token", UUID.randomUUID().toString().substring(0, 8));
            chat.addProperty("chat_subtype", str(body, "type") == null ? "discussion" : str(body, "type"));
            chat.addProperty("personal", personal);
            chat.addProperty("channel", bool(body, "channel"));
            chat.addProperty("owner_id", me);
            chat.add("member_ids", array(members));
            chat.addProperty("created_at", now());
            store.insert("chats", chat);
            chatChanged(chat, "chat.create", me);
            return data(store.chatView(chat, me));
        });
        on(app, HandlerType.PUT, "chats/{id}", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            JsonObject body = unwrap(body(ctx), "chat");
            if (body.has("name") && (str(body, "name") == null || str(body, "name").isBlank()) && !bool(chat, "personal")) {
                throw invalid("chat.name", "Введите название");
            }
            merge(chat, body, "name", "channel", "archived", "hidden");
            chatChanged(chat, "chat.update", me);
            return data(store.chatView(chat, me));
        });
        on(app, HandlerType.DELETE, "chats/{id}", (ctx, me) -> deleteChat(visibleChat(ctx, me)));
        for (String[] flag : new String[][]{{"favs", "_favorited_by"}, {"mutes", "_muted_by"}}) {
            for (HandlerType type : new HandlerType[]{HandlerType.POST, HandlerType.DELETE}) {
                on(app, type, "chats/{id}/" + flag[0], (ctx, me) -> {
                    JsonObject chat = visibleChat(ctx, me);
                    Store.setUserFlag(chat, flag[1], me, type == HandlerType.POST);
                    socket.emit(List.of(me), "chat.update", chat, u -> event("trackable", store.chatView(chat, u)));
                    return null;
                });
            }
        }
        on(app, HandlerType.GET, "chats/{id}/members", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            JsonObject members = new JsonObject();
            members.add("members", list(ids(chat, "member_ids").stream().map(store::user)
                .filter(u -> u != null).collect(Collectors.toList())));
            members.add("group_tags", list(ids(chat, "group_tag_ids").stream().map(id -> store.get("tags", id))
                .filter(t -> t != null).map(store::tagView).collect(Collectors.toList())));
            return members;
        });
        on(app, HandlerType.POST, "chats/{id}/members", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            JsonObject body = body(ctx);
            Set<Long> members = new LinkedHashSet<>(ids(chat, "member_ids"));
            List<Long> added = new ArrayList<>();
            for (Long id : ids(body, body.has("members") ? "members" : "member_ids")) {
                if (store.get("users", id) != null && members.add(id)) added.add(id);
            }
            chat.add("member_ids", array(members));
            JsonObject owner = store.user(me);
            for (Long id : added) {
                JsonObject invited = store.user(id);
                socket.emit(members, "member.invite", chat, u -> {
                    JsonObject event = event("trackable", invited);
                    event.add("owner", owner);
                    event.add("context", store.chatView(chat, u));
                    return event;
                });
            }
            return null;
        });
        // A member removed by another is kicked; one who removes themselves leaves.
        on(app, HandlerType.DELETE, "chats/{id}/members/{userId}", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            long userId = pathId(ctx, "userId");
            return removeMember(chat, userId, me, userId == me ? "member.leave" : "member.kick");
        });
        on(app, HandlerType.PUT, "chats/{id}/read", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            long chatId = num(chat, "id", -1);
            List<JsonObject> messages = store.messagesOf(chatId);
            long upTo = queryLong(ctx, "message_id", num(body(ctx), "message_id",
                messages.isEmpty() ? 0 : num(messages.get(messages.size() - 1), "id", 0)));
            store.markRead(chatId, me, upTo);
            socket.emit(ids(chat, "member_ids"), "chat.read", chat, u -> {
                JsonObject event = new JsonObject();
                event.addProperty("user_id", me);
                event.addProperty("chat_id", chatId);
                return event;
            });
            return null;
        });
        on(app, HandlerType.GET, "chats/{id}/note", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            long chatId = num(chat, "id", -1);
            JsonObject note = store.where("notes", n -> num(n, "chat_id", -1) == chatId).stream().findFirst().orElse(null);
            if (note == null) {
                note = new JsonObject();
                note.addProperty("id", 0);
                note.addProperty("chat_id", chatId);
                note.addProperty("content", "");
                note.addProperty("updated_at", str(chat, "created_at") == null ? now() : str(chat, "created_at"));
            }
            return data(store.noteView(note));
        });
        on(app, HandlerType.PUT, "chats/{id}/note", (ctx, me) -> {
            JsonObject chat = visibleChat(ctx, me);
            long chatId = num(chat, "id", -1);
            JsonObject body = unwrap(body(ctx), "note");
            JsonObject note = store.where("notes", n -> num(n, "chat_id", -1) == chatId).stream().findFirst().orElse(null);
            if (note == null) {
                note = new JsonObject();
                note.addProperty("chat_id", chatId);
                store.insert("notes", note);
            }
            note.addProperty("content", str(body, "content") == null ? "" : str(body, "content"));
            note.addProperty("user_id", me);
            note.addProperty("updated_at", now());
            JsonObject view = store.noteView(note);
            socket.emit(audience(chat), "note.updated", chat, u -> {
                JsonObject event = new JsonObject();
                event.addProperty("chat_id", chatId);
                event.add("note", view);
                return event;
            });
            return data(view);
        });
    }

    private Object removeMember(JsonObject chat, long userId, long me, String key) {
        Set<Long> members = new LinkedHashSet<>(ids(chat, "member_ids"));
        if (!members.remove(userId)) throw notFound();
        chat.add("member_ids", array(members));
        JsonObject removed = store.user(userId);
        JsonObject owner = store.user(me);
        socket.emit(members, key, chat, u -> {
            JsonObject event = event("trackable", removed);
            event.add("owner", owner);
            event.add("context", store.chatView(chat, u));
            return event;
        });
        socket.emit(List.of(userId), "member.kick_me", null, u -> {
            JsonObject event = new JsonObject();
            event.addProperty("chat_id", num(chat, "id", -1));
            return event;
        });
        return null;
    }

    private Object deleteChat(JsonObject chat) {
        long chatId = num(chat, "id", -1);
        Collection<Long> audience = audience(chat);
        store.remove("chats", chatId);
        store.messagesOf(chatId).forEach(m -> store.remove("messages", num(m, "id", -1)));
        socket.emit(audience, "chat.deleted", null, u -> event("trackable", idOnly(chatId)));
        return null;
    }

    // ---- messages

    private void messageEvent(JsonObject chat, JsonObject message, String key) {
        socket.emit(audience(chat), key, chat, u -> {
            JsonObject trackable = new JsonObject();
            trackable.add("message_id", message.get("id"));
            trackable.add("chat_id", message.get("chat_id"));
            trackable.add("uuid", message.has("uuid") ? message.get("uuid") : JsonNull.INSTANCE);
            return event("trackable", trackable);
        });
    }

    private JsonObject ownMessage(Context ctx, long me) {
        JsonObject message = store.get("messages", pathId(ctx, "id"));
        if (message == null) throw notFound();
        JsonObject chat = store.get("chats", num(message, "chat_id", -1));
        if (chat == null || !visible(chat, me)) throw notFound();
        return message;
    }

    private JsonArray files(JsonElement given, long me, long messageId) {
        JsonArray files = new JsonArray();
        if (given == null || !given.isJsonArray()) return files;
        for (JsonElement element : given.getAsJsonArray()) {
            JsonObject in = element.getAsJsonObject();
            JsonObject file = new JsonObject();
            file.addProperty("id", store.insert("files", new JsonObject()).get("id").getAsLong());
            String key = str(in, "key") == null ? str(in, "id") : str(in, "key");
            file.addProperty("key", key);
            file.addProperty("name", str(in, "name"));
            file.addProperty("file_type", str(in, "file_type") == null ? "file" : str(in, "file_type"));
            file.addProperty("size", num(in, "size", 0));
            file.addProperty("message_id", messageId);
            file.addProperty("user_id", me);
            file.addProperty("created_at", now());
            file.addProperty("url", S3Routes.url(key));
            files.add(file);
        }
        return files;
    }

    private void setFiles(JsonObject message, JsonElement given, long me) {
        JsonArray files = files(given, me, num(message, "id", -1));
        int images = 0;
        for (JsonElement file : files) if ("image".equals(str(file.getAsJsonObject(), "file_type"))) images++;
        message.add("files", files);
        message.addProperty("images_count", images);
        message.addProperty("files_count", files.size() - images);
    }

    private void registerMessages(Javalin app) {
        on(app, HandlerType.GET, "messages", (ctx, me) -> {
            List<JsonObject> messages;
            long clientId = queryLong(ctx, "client_id", -1);
            if (clientId != -1) {
                Set<Long> chats = store.where("chats", c -> ids(c, "client_ids").contains(clientId)).stream()
                    .map(c -> num(c, "id", -1)).collect(Collectors.toSet());
                messages = store.where("messages", m -> chats.contains(num(m, "chat_id", -1)));
            } else {
                JsonObject chat = store.get("chats", queryLong(ctx, "chat_id", -1));
                if (chat == null) throw notFound();
                if (!visible(chat, me)) throw new ApiException(403, "base", "forbidden", "Нет доступа к чату");
                messages = store.messagesOf(num(chat, "id", -1));
            }
            List<Long> only = queryLongs(ctx, "ids[]");
            if (!only.isEmpty()) {
                return list(messages.stream().filter(m -> only.contains(num(m, "id", -1))).map(store::messageView)
                    .collect(Collectors.toList()));
            }
            return list(window(messages, query(ctx, "direction"), queryLong(ctx, "message_id", 0),
                (int) queryLong(ctx, "per", 30)).stream().map(store::messageView).collect(Collectors.toList()));
        });
        on(app, HandlerType.GET, "messages/search", (ctx, me) -> {
            JsonObject chat = store.get("chats", queryLong(ctx, "chat_id", -1));
            if (chat == null || !visible(chat, me)) throw notFound();
            String q = query(ctx, "query");
            String filter = query(ctx, "filter");
            List<JsonObject> found = store.messagesOf(num(chat, "id", -1)).stream()
                .filter(m -> contains(str(m, "content"), q))
                .filter(m -> filter == null || !filter.equals("files") || m.has("files") && !m.getAsJsonArray("files").isEmpty())
                .filter(m -> filter == null || !filter.equals("links") || contains(str(m, "content"), "http"))
                .collect(Collectors.toList());
            return list(window(found, "early", queryLong(ctx, "message_id", 0), (int) queryLong(ctx, "per", 30))
                .stream().map(store::messageView).collect(Collectors.toList()));
        });
        on(app, HandlerType.GET, "messages/{id}", (ctx, me) -> store.messageView(ownMessage(ctx, me)));
        on(app, HandlerType.POST, "messages", (ctx, me) -> {
            JsonObject chat = store.get("chats", queryLong(ctx, "chat_id", -1));
            if (chat == null) throw notFound();
            if (!ids(chat, "member_ids").contains(me)) throw new ApiException(403, "base", "forbidden", "Вы не участник чата");
            JsonObject body = unwrap(body(ctx), "message");
            JsonElement files = body.get("files");
            boolean hasFiles = files != null && files.isJsonArray() && !files.getAsJsonArray().isEmpty();
            if ((str(body, "content") == null || str(body, "content").isBlank()) && !hasFiles) {
                throw invalid("message.content", "Введите сообщение");
            }
            JsonObject message = new JsonObject();
            message.add("chat_id", chat.get("id"));
            message.addProperty("user_id", me);
            message.addProperty("kind", num(body, "kind", 0));
            // A message sent with no text (files only) has no content: its chat's last_message.plain_content is null.
            if (str(body, "content") != null) message.addProperty("content", str(body, "content"));
            message.addProperty("uuid", str(body, "uuid") == null ? UUID.randomUUID().toString() : str(body, "uuid"));
            message.addProperty("lightning", bool(body, "lightning"));
            merge(message, body, "parent_message_id");
            message.addProperty("created_at", now());
            store.insert("messages", message);
            setFiles(message, files, me);
            store.markRead(num(chat, "id", -1), me, num(message, "id", 0));
            messageEvent(chat, message, "message.created");
            return store.messageView(message);
        });
        on(app, HandlerType.PUT, "messages/{id}", (ctx, me) -> {
            JsonObject message = ownMessage(ctx, me);
            if (num(message, "user_id", -1) != me) throw new ApiException(403, "base", "forbidden", "Чужое сообщение");
            JsonObject body = unwrap(body(ctx), "message");
            if (body.has("content") && (str(body, "content") == null || str(body, "content").isBlank())
                && (!body.has("files") || !body.get("files").isJsonArray())) {
                throw invalid("message.content", "Введите сообщение");
            }
            merge(message, body, "content", "lightning");
            if (body.has("files") && body.get("files").isJsonArray()) setFiles(message, body.get("files"), me);
            message.addProperty("edited_at", now());
            messageEvent(store.get("chats", num(message, "chat_id", -1)), message, "message.updated");
            return store.messageView(message);
        });
        on(app, HandlerType.DELETE, "messages/{id}", (ctx, me) -> {
            JsonObject message = ownMessage(ctx, me);
            JsonObject chat = store.get("chats", num(message, "chat_id", -1));
            if (num(message, "user_id", -1) != me && !store.isAdmin(me)) {
                throw new ApiException(403, "base", "forbidden", "Чужое сообщение");
            }
            store.remove("messages", num(message, "id", -1));
            messageEvent(chat, message, "message.deleted");
            return null;
        });
        for (HandlerType type : new HandlerType[]{HandlerType.POST, HandlerType.DELETE}) {
            on(app, type, "messages/{id}/reactions", (ctx, me) -> {
                JsonObject message = ownMessage(ctx, me);
                JsonObject body = unwrap(body(ctx), "reaction");
                String code = str(body, "code") != null ? str(body, "code") : query(ctx, "code");
                if (code == null) throw invalid("reaction.code", "Выберите реакцию");
                JsonArray reactions = message.has("reactions") ? message.getAsJsonArray("reactions") : new JsonArray();
                JsonArray kept = new JsonArray();
                for (JsonElement r : reactions) {
                    JsonObject reaction = r.getAsJsonObject();
                    if (!(num(reaction, "user_id", -1) == me && code.equals(str(reaction, "code")))) kept.add(reaction);
                }
                if (type == HandlerType.POST) {
                    JsonObject reaction = new JsonObject();
                    reaction.addProperty("user_id", me);
                    reaction.addProperty("created_at", now());
                    reaction.addProperty("code", code);
                    kept.add(reaction);
                }
                message.add("reactions", kept);
                JsonObject chat = store.get("chats", num(message, "chat_id", -1));
                socket.emit(audience(chat), type == HandlerType.POST ? "reaction.create" : "reaction.destroy", chat, u -> {
                    JsonObject trackable = new JsonObject();
                    trackable.addProperty("user_id", me);
                    trackable.add("message_id", message.get("id"));
                    trackable.addProperty("code", code);
                    return event("trackable", trackable);
                });
                return null;
            });
        }
    }

    /**
     * Calls, e-mails and threads: read from their tables, in the data envelope, calls with their
     * client's record; `panel/calls` gives the calls as a bare list, newest first, a page of `limit`
     * after the call `call_id` names (the last one the app lists) when it is given.
     */
    private void registerCallsEmailsThreads(Javalin app) {
        for (String table : new String[]{"calls", "emails"}) {
            on(app, HandlerType.GET, table, (ctx, me) -> data(list(views(table, "emails".equals(table)
                ? LeadsRoutes.emails(ctx, store, me, visibleIn(table, me)) : visibleIn(table, me), me))));
            on(app, HandlerType.GET, "chats/{id}/" + table, (ctx, me) -> {
                JsonObject chat = store.get("chats", pathId(ctx, "id"));
                if (chat == null || !visible(chat, me)) throw notFound();
                return data(list(views(table, store.where(table, o -> num(o, "chat_id", -1) == num(chat, "id", -1)), me)));
            });
            on(app, HandlerType.GET, "threads/" + table, (ctx, me) -> {
                List<Long> threadIds = queryLongs(ctx, "thread_ids[]");
                return data(list(views(table, visibleIn(table, me).stream().filter(o -> threadIds.contains(num(o, "thread_id", -1)))
                    .collect(Collectors.toList()), me)));
            });
        }
        on(app, HandlerType.GET, "emails/{id}", (ctx, me) -> {
            JsonObject email = store.get("emails", pathId(ctx, "id"));
            if (email == null) throw notFound();
            return data(email);
        });
        on(app, HandlerType.PUT, "emails/{id}/read", (ctx, me) -> {
            JsonObject email = store.get("emails", pathId(ctx, "id"));
            if (email == null) throw notFound();
            email.addProperty("readed", true);
            return null;
        });
        // E-mail accounts come as a bare list / object, without the data envelope.
        on(app, HandlerType.GET, "email_accounts", (ctx, me) -> list(store.all("email_accounts")));
        on(app, HandlerType.GET, "email_accounts/{id}", (ctx, me) -> {
            JsonObject account = store.get("email_accounts", pathId(ctx, "id"));
            if (account == null) throw notFound();
            return account;
        });
        on(app, HandlerType.GET, "panel/calls", (ctx, me) -> {
            long callId = queryLong(ctx, "call_id", -1);
            List<JsonObject> calls = visibleIn("calls", me).stream().filter(c -> LeadsRoutes.matches(ctx, store, c))
                .sorted(Comparator.comparingLong((JsonObject c) -> -time(c.get("created_at")))
                    .thenComparingLong(c -> -num(c, "id", -1)))
                .collect(Collectors.toList());
            if (callId != -1) {
                int index = -1;
                for (int i = 0; i < calls.size(); i++) {
                    if (num(calls.get(i), "id", -1) == callId) index = i;
                }
                calls = index == -1 ? new ArrayList<>() : calls.subList(index + 1, calls.size());
            }
            calls = views("calls", calls, me);
            long limit = queryLong(ctx, "limit", -1);
            return list(limit > 0 && calls.size() > limit ? calls.subList(0, (int) limit) : calls);
        });
        on(app, HandlerType.GET, "threads/{id}", (ctx, me) -> {
            JsonObject thread = store.get("threads", pathId(ctx, "id"));
            if (thread == null) throw notFound();
            return data(thread);
        });
        on(app, HandlerType.POST, "messages/{id}/thread", (ctx, me) -> {
            JsonObject message = ownMessage(ctx, me);
            List<JsonObject> existing = store.where("threads", t -> num(t, "message_id", -1) == num(message, "id", -1));
            if (!existing.isEmpty()) return data(existing.get(0));
            JsonObject thread = new JsonObject();
            thread.add("chat_id", message.get("chat_id"));
            thread.add("message_id", message.get("id"));
            thread.add("message_chat_id", message.get("chat_id"));
            thread.addProperty("updated_at", now());
            store.insert("threads", thread);
            message.add("thread_id", thread.get("id"));
            return data(thread);
        });
    }

    /** The rows as the app reads them: calls with their client's record, other tables as stored. */
    private List<JsonObject> views(String table, List<JsonObject> rows, long me) {
        if (!"calls".equals(table)) return rows;
        return rows.stream().map(c -> store.callView(c, me)).collect(Collectors.toList());
    }

    /** The rows of a table that have no chat or whose chat this user sees. */
    private List<JsonObject> visibleIn(String table, long me) {
        return store.where(table, o -> {
            JsonObject chat = store.get("chats", num(o, "chat_id", -1));
            return chat == null || visible(chat, me);
        });
    }

    /** A page of messages (ascending by id) before, after or around the anchor; the latest without one. */
    private static List<JsonObject> window(List<JsonObject> messages, String direction, long anchor, int per) {
        List<JsonObject> sorted = new ArrayList<>(messages);
        sorted.sort(Comparator.comparingLong(m -> num(m, "id", 0)));
        int count = per > 0 ? per : 30;
        if (anchor <= 0) return new ArrayList<>(sorted.subList(Math.max(0, sorted.size() - count), sorted.size()));
        List<JsonObject> before = sorted.stream().filter(m -> num(m, "id", 0) < anchor).collect(Collectors.toList());
        List<JsonObject> after = sorted.stream().filter(m -> num(m, "id", 0) > anchor).collect(Collectors.toList());
        List<JsonObject> at = sorted.stream().filter(m -> num(m, "id", 0) == anchor).collect(Collectors.toList());
        if ("later".equals(direction)) return page(after, count);
        if ("around".equals(direction)) {
            List<JsonObject> result = new ArrayList<>(before.subList(Math.max(0, before.size() - count / 2), before.size()));
            result.addAll(at);
            result.addAll(page(after, count / 2));
            return result;
        }
        return new ArrayList<>(before.subList(Math.max(0, before.size() - count), before.size()));
    }

    // ---- clients and organizations

    private JsonObject client(Context ctx) {
        JsonObject client = store.get("clients", pathId(ctx, "id"));
        if (client == null) throw notFound();
        return client;
    }

    /** Applies a ClientRequest body ({"client": {...}}) to a stored client. */
    private void applyClient(JsonObject client, JsonObject body, long me) {
        merge(client, body, "full_name", "address", "additional", "phones", "emails");
        if (body.has("client_organization")) {
            JsonElement org = body.get("client_organization");
            if (org == null || org.isJsonNull()) {
                client.add("organization_id", JsonNull.INSTANCE);
            } else {
                JsonObject o = org.getAsJsonObject();
                if (o.has("id") && !o.get("id").isJsonNull()) {
                    if (store.get("organizations", num(o, "id", -1)) == null) {
                        throw new ApiException(422, "client_organization.id", "not_found", "Организация не найдена");
                    }
                    client.add("organization_id", o.get("id"));
                } else {
                    JsonObject organization = new JsonObject();
                    organization.addProperty("name", str(o, "name") == null ? "" : str(o, "name"));
                    organization.addProperty("inn", str(o, "inn") == null ? "" : str(o, "inn"));
                    organization.addProperty("user_id", me);
                    organization.add("user_ids", array(List.of(me)));
                    organization.addProperty("created_at", now());
                    store.insert("organizations", organization);
                    client.add("organization_id", organization.get("id"));
                    socket.emit(allUserIds(), "organization.created", null,
                        u -> event("trackable", store.organizationView(organization, false, u)));
                }
            }
        }
    }

    private JsonObject organization(Context ctx) {
        JsonObject organization = store.get("organizations", pathId(ctx, "id"));
        if (organization == null) throw notFound();
        return organization;
    }

    private void applyOrganization(JsonObject organization, JsonObject body) {
        merge(organization, body, "name", "inn");
        if (str(organization, "name") == null || str(organization, "name").isBlank()) {
            throw invalid("organization.name", "Введите название организации");
        }
    }

    private JsonObject dealsOf(Context ctx, long me, java.util.function.Predicate<JsonObject> filter) {
        long before = queryLong(ctx, "before", Long.MAX_VALUE);
        List<JsonObject> deals = store.where("chats", c -> "deal".equals(str(c, "chat_subtype")) && filter.test(c)
            && num(c, "id", 0) < before);
        deals.sort(Comparator.comparingLong((JsonObject c) -> -num(c, "id", 0)));
        return data(list(page(deals, (int) queryLong(ctx, "limit", 0)).stream().map(c -> store.chatView(c, me))
            .collect(Collectors.toList())));
    }

    private void registerClients(Javalin app) {
        on(app, HandlerType.GET, "clients", (ctx, me) -> {
            List<Long> only = queryLongs(ctx, "ids[]");
            String q = query(ctx, "query");
            long organizationId = queryLong(ctx, "organization_id", -1);
            boolean archived = "1".equals(query(ctx, "archived")) || "true".equals(query(ctx, "archived"));
            List<Long> tags = queryLongs(ctx, "tag_ids[]");
            List<JsonObject> clients = store.where("clients", c -> Store.clientVisible(c, me)
                    && (only.isEmpty() || only.contains(num(c, "id", -1)))
                    && tagged(c, tags, "list_tags")
                    && (only.isEmpty() ? (str(c, "archived_at") != null) == archived : true)
                    && (organizationId == -1 || num(c, "organization_id", -2) == organizationId)
                    && (q == null || contains(str(c, "full_name"), q)
                    || Store.GSON.toJson(c.get("phones")).contains(q) || contains(Store.GSON.toJson(c.get("emails")), q)));
            String ordering = query(ctx, "ordering") == null ? "full_name" : query(ctx, "ordering");
            Comparator<JsonObject> order = ordering.equals("created_at")
                ? Comparator.comparingLong(c -> time(c.get("created_at")))
                : Comparator.comparing(c -> String.valueOf(str(c, "full_name")).toLowerCase(Locale.ROOT));
            if ("desc".equals(query(ctx, "direction"))) order = order.reversed();
            clients.sort(order.thenComparingLong(c -> num(c, "id", 0)));
            int total = clients.size();
            int per = (int) queryLong(ctx, "per", 0);
            long anchor = queryLong(ctx, "client_id", 0);
            List<JsonObject> shown;
            if (anchor > 0) {
                shown = afterAnchor(clients, anchor, per);
            } else {
                int pageNo = (int) Math.max(queryLong(ctx, "page", 1), 1);
                shown = per > 0 ? clients.stream().skip((long) (pageNo - 1) * per).limit(per).collect(Collectors.toList()) : clients;
            }
            JsonObject answer = data(list(shown.stream().map(c -> store.clientView(c, true, me)).collect(Collectors.toList())));
            JsonObject meta = new JsonObject();
            meta.addProperty("total", total);
            answer.add("meta", meta);
            return answer;
        });
        on(app, HandlerType.POST, "clients", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "client");
            JsonObject client = new JsonObject();
            client.add("organization_id", JsonNull.INSTANCE);
            client.addProperty("user_id", me);
            client.add("user_ids", array(List.of(me)));
            client.addProperty("created_at", now());
            applyClient(client, body, me);
            if (str(client, "full_name") == null || str(client, "full_name").isBlank()) {
                throw invalid("client.full_name", "Введите имя клиента");
            }
            store.insert("clients", client);
            clientEvent(client, "client.created");
            return store.clientView(client, true, me);
        });
        on(app, HandlerType.GET, "clients/{id}", (ctx, me) -> data(store.clientView(client(ctx), true, me)));
        on(app, HandlerType.PUT, "clients/{id}", (ctx, me) -> {
            JsonObject client = client(ctx);
            JsonObject body = unwrap(body(ctx), "client");
            JsonObject edited = client.deepCopy();
            applyClient(edited, body, me);
            if (str(edited, "full_name") == null || str(edited, "full_name").isBlank()) {
                throw invalid("client.full_name", "Введите имя клиента");
            }
            store.table("clients").put(num(client, "id", -1), edited);
            clientEvent(edited, "client.updated");
            return data(store.clientView(edited, true, me));
        });
        on(app, HandlerType.DELETE, "clients/{id}", (ctx, me) -> {
            JsonObject client = client(ctx);
            client.addProperty("archived_at", now());
            clientEvent(client, "client.archived");
            return null;
        });
        on(app, HandlerType.DELETE, "clients/{id}/delete", (ctx, me) -> {
            long id = num(client(ctx), "id", -1);
            store.remove("clients", id);
            socket.emit(allUserIds(), "client.deleted", null, u -> event("trackable", idOnly(id)));
            return null;
        });
        on(app, HandlerType.GET, "clients/{id}/counters", (ctx, me) -> {
            long id = num(client(ctx), "id", -1);
            JsonObject counters = new JsonObject();
            counters.addProperty("deals_count", store.where("chats", c -> ids(c, "client_ids").contains(id)).size());
            counters.addProperty("tasks_count", store.where("tasks", t -> num(t, "client_id", -1) == id && str(t, "done_at") == null).size());
            return counters;
        });
        on(app, HandlerType.GET, "clients/{id}/deals", (ctx, me) -> {
            long id = num(client(ctx), "id", -1);
            return dealsOf(ctx, me, c -> ids(c, "client_ids").contains(id));
        });

        for (String base : new String[]{"organizations", "panel/organizations"}) {
            on(app, HandlerType.GET, base, (ctx, me) -> {
                String q = query(ctx, "query") != null ? query(ctx, "query") : query(ctx, "name");
                List<JsonObject> organizations = store.where("organizations",
                    o -> contains(str(o, "name"), q) || contains(str(o, "inn"), q));
                Comparator<JsonObject> order = Comparator.comparing(o -> String.valueOf(str(o, "name")).toLowerCase(Locale.ROOT));
                if ("desc".equals(query(ctx, "sort")) || "desc".equals(query(ctx, "direction"))) order = order.reversed();
                organizations.sort(order.thenComparingLong(o -> num(o, "id", 0)));
                List<JsonObject> shown = afterAnchor(organizations, queryLong(ctx, "last", queryLong(ctx, "organization_id", 0)),
                    (int) queryLong(ctx, "limit", queryLong(ctx, "per", 0)));
                return data(list(shown.stream().map(o -> store.organizationView(o, false, me)).collect(Collectors.toList())));
            });
            on(app, HandlerType.POST, base, (ctx, me) -> {
                JsonObject organization = new JsonObject();
                organization.addProperty("inn", "");
                organization.addProperty("user_id", me);
                organization.add("user_ids", array(List.of(me)));
                organization.addProperty("created_at", now());
                applyOrganization(organization, unwrap(body(ctx), "organization"));
                store.insert("organizations", organization);
                socket.emit(allUserIds(), "organization.created", null,
                    u -> event("trackable", store.organizationView(organization, false, u)));
                return data(store.organizationView(organization, true, me));
            });
            on(app, HandlerType.GET, base + "/{id}", (ctx, me) -> data(store.organizationView(organization(ctx), true, me)));
            on(app, HandlerType.PUT, base + "/{id}", (ctx, me) -> {
                JsonObject organization = organization(ctx);
                JsonObject edited = organization.deepCopy();
                applyOrganization(edited, unwrap(body(ctx), "organization"));
                store.table("organizations").put(num(organization, "id", -1), edited);
                socket.emit(allUserIds(), "organization.updated", null,
                    u -> event("trackable", store.organizationView(edited, false, u)));
                return data(store.organizationView(edited, true, me));
            });
            on(app, HandlerType.DELETE, base + "/{id}", (ctx, me) -> {
                long id = num(organization(ctx), "id", -1);
                store.remove("organizations", id);
                store.where("clients", c -> num(c, "organization_id", -1) == id).forEach(c -> c.add("organization_id", JsonNull.INSTANCE));
                socket.emit(allUserIds(), "organization.deleted", null, u -> event("trackable", idOnly(id)));
                return null;
            });
        }
        on(app, HandlerType.GET, "organizations/{id}/deals", (ctx, me) -> {
            long id = num(organization(ctx), "id", -1);
            return dealsOf(ctx, me, c -> ids(c, "organization_ids").contains(id));
        });
    }

    // ---- funnels and stages

    private JsonObject funnel(Context ctx) {
        JsonObject funnel = store.get("funnels", pathId(ctx, "id"));
        if (funnel == null) throw notFound();
        return funnel;
    }

    private JsonObject stage(Context ctx, String param) {
        JsonObject stage = store.get("stages", pathId(ctx, param));
        if (stage == null) throw notFound();
        return stage;
    }

    private JsonObject addStage(long funnelId, String name, long colorId) {
        JsonObject stage = new JsonObject();
        stage.addProperty("funnel_id", funnelId);
        stage.addProperty("name", name);
        stage.addProperty("tag_name", "");
        stage.addProperty("color_id", colorId);
        stage.addProperty("sort", store.stagesOf(funnelId).stream().mapToLong(s -> num(s, "sort", 0)).max().orElse(0) + 1);
        return store.insert("stages", stage);
    }

    private void stageEvent(JsonObject stage, String key) {
        socket.emit(allUserIds(), key, null, u -> event("trackable", store.stageView(stage)));
    }

    private Object createStage(Context ctx, long me) {
        JsonObject funnel = funnel(ctx);
        JsonObject body = unwrap(body(ctx), "stage");
        if (str(body, "name") == null || str(body, "name").isBlank()) throw invalid("stage.name", "Введите название этапа");
        JsonObject stage = addStage(num(funnel, "id", -1), str(body, "name").trim(), num(body, "color_id", 1));
        if (body.has("sort") && !body.get("sort").isJsonNull()) stage.add("sort", body.get("sort"));
        stageEvent(stage, "stage.created");
        return store.stageView(stage);
    }

    private Object editStage(JsonObject stage, Context ctx) {
        JsonObject body = unwrap(body(ctx), "stage");
        if (body.has("name") && (str(body, "name") == null || str(body, "name").isBlank())) {
            throw invalid("stage.name", "Введите название этапа");
        }
        merge(stage, body, "name", "color_id", "sort");
        stageEvent(stage, "stage.updated");
        return store.stageView(stage);
    }

    private Object deleteStage(JsonObject stage, Context ctx) {
        long stageId = num(stage, "id", -1);
        long replacement = num(body(ctx), "new_stage_id", queryLong(ctx, "new_stage_id", -1));
        if (replacement == -1) {
            replacement = store.stagesOf(num(stage, "funnel_id", -1)).stream().mapToLong(s -> num(s, "id", -1))
                .filter(id -> id != stageId).findFirst().orElse(-1);
        }
        long target = replacement;
        store.remove("stages", stageId);
        store.where("chats", c -> num(c, "deal_stage_id", -1) == stageId).forEach(c -> c.addProperty("deal_stage_id", target));
        socket.emit(allUserIds(), "stage.destroyed", null, u -> event("trackable", idOnly(stageId)));
        return null;
    }

    private Object sortStages(JsonObject funnel, Context ctx) {
        List<Long> order = ids(body(ctx), "stage_ids");
        int sort = 1;
        for (Long id : order) {
            JsonObject stage = store.get("stages", id);
            if (stage != null && num(stage, "funnel_id", -1) == num(funnel, "id", -2)) stage.addProperty("sort", sort++);
        }
        JsonObject trackable = new JsonObject();
        trackable.add("stage_ids", array(order));
        socket.emit(allUserIds(), "stage.sorted", null, u -> event("trackable", trackable));
        return null;
    }

    private void registerFunnels(Javalin app) {
        on(app, HandlerType.GET, "colors", (ctx, me) -> list(store.all("colors")));
        on(app, HandlerType.GET, "funnels", (ctx, me) -> {
            JsonObject answer = data(list(store.all("funnels").stream().map(f -> store.funnelView(f, me)).collect(Collectors.toList())));
            JsonObject meta = new JsonObject();
            meta.add("colors", list(store.all("colors")));
            answer.add("meta", meta);
            return answer;
        });
        on(app, HandlerType.GET, "funnels/{id}", (ctx, me) -> store.funnelView(funnel(ctx), me));
        on(app, HandlerType.POST, "funnels", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "funnel");
            if (str(body, "name") == null || str(body, "name").isBlank()) throw invalid("funnel.name", "Введите название воронки");
            JsonObject funnel = new JsonObject();
            funnel.addProperty("name", str(body, "name").trim());
            funnel.addProperty("favorite", false);
            Set<Long> users = new LinkedHashSet<>(List.of(me));
            users.addAll(ids(body, "user_ids"));
            funnel.add("user_ids", array(users));
            store.insert("funnels", funnel);
            long color = 1;
            JsonElement names = body.get("stage_names");
            if (names != null && names.isJsonArray()) {
                for (JsonElement name : names.getAsJsonArray()) addStage(num(funnel, "id", -1), name.getAsString(), color++);
            }
            socket.emit(allUserIds(), "funnel.created", null, u -> event("trackable", store.funnelView(funnel, u)));
            return store.funnelView(funnel, me);
        });
        on(app, HandlerType.PUT, "funnels/{id}", (ctx, me) -> {
            JsonObject funnel = funnel(ctx);
            JsonObject body = unwrap(body(ctx), "funnel");
            if (body.has("name") && (str(body, "name") == null || str(body, "name").isBlank())) {
                throw invalid("funnel.name", "Введите название воронки");
            }
            merge(funnel, body, "name", "custom_property_ids");
            socket.emit(allUserIds(), "funnel.updated", null, u -> event("trackable", store.funnelView(funnel, u)));
            return store.funnelView(funnel, me);
        });
        on(app, HandlerType.DELETE, "funnels/{id}", (ctx, me) -> {
            long id = num(funnel(ctx), "id", -1);
            store.remove("funnels", id);
            store.stagesOf(id).forEach(s -> store.remove("stages", num(s, "id", -1)));
            socket.emit(allUserIds(), "funnel.destroyed", null, u -> event("trackable", idOnly(id)));
            return null;
        });
        for (HandlerType type : new HandlerType[]{HandlerType.POST, HandlerType.DELETE}) {
            on(app, type, "funnels/{id}/favorite", (ctx, me) -> {
                JsonObject funnel = funnel(ctx);
                funnel.remove("favorite");
                Store.setUserFlag(funnel, "_favorited_by", me, type == HandlerType.POST);
                return null;
            });
        }
        on(app, HandlerType.PUT, "funnels/{id}/custom_properties", (ctx, me) -> {
            JsonObject funnel = funnel(ctx);
            List<Long> ids = ids(body(ctx), "custom_property_ids");
            funnel.add("custom_property_ids", array(ids));
            socket.emit(allUserIds(), "funnel.updated", null, u -> event("trackable", store.funnelView(funnel, u)));
            return data(array(ids));
        });
        on(app, HandlerType.POST, "funnels/{id}/deal_stages", this::createStage);
        on(app, HandlerType.PUT, "funnels/{id}/deal_stages/sort", (ctx, me) -> sortStages(funnel(ctx), ctx));
        on(app, HandlerType.PUT, "funnels/{id}/deal_stages/{stageId}", (ctx, me) -> editStage(stage(ctx, "stageId"), ctx));
        on(app, HandlerType.DELETE, "funnels/{id}/deal_stages/{stageId}", (ctx, me) -> deleteStage(stage(ctx, "stageId"), ctx));
    }

    // ---- deals (chats of subtype "deal")

    private JsonObject deal(Context ctx) {
        JsonObject deal = store.get("chats", pathId(ctx, "id"));
        if (deal == null || !"deal".equals(str(deal, "chat_subtype"))) throw notFound();
        return deal;
    }

    private boolean dealMatches(JsonObject deal, Context ctx) {
        String state = query(ctx, "state") == null ? "working" : query(ctx, "state");
        String dealState = str(deal, "deal_state") == null ? "working" : str(deal, "deal_state");
        List<Long> userIds = queryLongs(ctx, "user_ids[]");
        String q = query(ctx, "query");
        return state.equals(dealState)
            && (userIds.isEmpty() || ids(deal, "responsible_user_ids").stream().anyMatch(userIds::contains))
            && tagged(deal, queryLongs(ctx, "tag_ids[]"), null)
            && contains(str(deal, "name"), q);
    }

    private List<JsonObject> dealsInStage(long stageId, Context ctx) {
        List<JsonObject> deals = store.where("chats", c -> "deal".equals(str(c, "chat_subtype"))
            && num(c, "deal_stage_id", -1) == stageId && dealMatches(c, ctx));
        deals.sort(Comparator.comparingLong((JsonObject c) -> -num(c, "id", 0)));
        return deals;
    }

    private static double cost(List<JsonObject> deals) {
        return deals.stream().mapToDouble(d -> d.has("deal_cost") && !d.get("deal_cost").isJsonNull()
            ? d.get("deal_cost").getAsDouble() : 0).sum();
    }

    /** Applies a DealRequest ({"deal": {...}, "clients": [...], ...}) or a DealProductRequest to a deal. */
    private void applyDeal(JsonObject deal, JsonObject body) {
        JsonObject fields = unwrap(body, "deal");
        if (fields.has("name")) {
            if (str(fields, "name") == null || str(fields, "name").isBlank()) throw invalid("deal.name", "Введите название сделки");
            deal.addProperty("name", str(fields, "name").trim());
        }
        if (fields.has("deal_cost") && !fields.get("deal_cost").isJsonNull() && !fields.get("deal_cost").getAsString().isBlank()) {
            try {
                deal.addProperty("deal_cost", Double.parseDouble(fields.get("deal_cost").getAsString().replace(',', '.').replace(" ", "")));
            } catch (NumberFormatException e) {
                throw new ApiException(422, "deal.deal_cost", "invalid", "Неверная сумма");
            }
        }
        long stageId = num(fields, "stage_id", num(fields, "deal_stage_id", -1));
        if (stageId != -1) {
            if (store.get("stages", stageId) == null) throw new ApiException(422, "deal.stage_id", "not_found", "Этап не найден");
            deal.addProperty("deal_stage_id", stageId);
        }
        String state = str(fields, "state") != null ? str(fields, "state") : str(fields, "deal_state");
        if (state != null) deal.addProperty("deal_state", state);
        if (body.has("clients")) deal.add("client_ids", array(ids(body, "clients")));
        if (body.has("organizations")) deal.add("organization_ids", array(ids(body, "organizations")));
        if (body.has("products")) deal.add("product_ids", body.get("products").deepCopy());
        if (body.has("services")) deal.add("service_ids", body.get("services").deepCopy());
        TagsRoutes.applyProperties(store, deal, fields);
        // The deal form (CreateDealViewModel) sends the custom fields beside "deal", not in it.
        TagsRoutes.applyProperties(store, deal, body);
    }

    private void registerDeals(Javalin app) {
        on(app, HandlerType.GET, "preview/deals", (ctx, me) -> {
            long stageId = queryLong(ctx, "stage_id", -1);
            long cursor = queryLong(ctx, "cursor[id]", Long.MAX_VALUE);
            List<JsonObject> deals = dealsInStage(stageId, ctx).stream().filter(d -> num(d, "id", 0) < cursor)
                .collect(Collectors.toList());
            return data(list(page(deals, (int) queryLong(ctx, "limit", 20)).stream().map(d -> store.chatView(d, me))
                .collect(Collectors.toList())));
        });
        on(app, HandlerType.GET, "deal_stages/{id}/deals_meta", (ctx, me) -> {
            List<JsonObject> deals = dealsInStage(pathId(ctx, "id"), ctx);
            JsonObject meta = new JsonObject();
            meta.addProperty("deals_count", deals.size());
            meta.addProperty("deals_cost", cost(deals));
            return data(meta);
        });
        on(app, HandlerType.GET, "deals", (ctx, me) -> {
            JsonArray columns = new JsonArray();
            for (JsonObject stage : store.stagesOf(queryLong(ctx, "funnel_id", -1))) {
                List<JsonObject> deals = dealsInStage(num(stage, "id", -1), ctx);
                JsonObject column = new JsonObject();
                column.add("stage", store.stageView(stage));
                column.add("deals", list(deals.stream().limit(Math.max(queryLong(ctx, "per", 0), 0))
                    .map(d -> store.chatView(d, me)).collect(Collectors.toList())));
                column.addProperty("total", deals.size());
                column.addProperty("total_cost", cost(deals));
                columns.add(column);
            }
            return data(columns);
        });
        on(app, HandlerType.POST, "deals", (ctx, me) -> {
            JsonObject body = body(ctx);
            JsonObject deal = new JsonObject();
            deal.addProperty("name", "");
            deal.addProperty("token", UUID.randomUUID().toString().substring(0, 8));
            deal.addProperty("chat_subtype", "deal");
            deal.addProperty("owner_id", me);
            deal.add("member_ids", array(List.of(me)));
            deal.add("responsible_user_ids", array(List.of(me)));
            deal.addProperty("deal_state", "working");
            deal.addProperty("deal_cost", 0.0);
            deal.addProperty("created_at", now());
            JsonObject fields = unwrap(body, "deal");
            if (str(fields, "name") == null || str(fields, "name").isBlank()) throw invalid("deal.name", "Введите название сделки");
            applyDeal(deal, body);
            if (!deal.has("deal_stage_id")) {
                JsonObject first = store.all("funnels").stream().findFirst()
                    .flatMap(f -> store.stagesOf(num(f, "id", -1)).stream().findFirst()).orElse(null);
                if (first == null) throw new ApiException(422, "deal.stage_id", "blank", "Выберите этап");
                deal.add("deal_stage_id", first.get("id"));
            }
            store.insert("chats", deal);
            JsonObject note = body.has("note") && body.get("note").isJsonObject() ? body.getAsJsonObject("note") : null;
            if (note != null && str(note, "content") != null) {
                JsonObject stored = new JsonObject();
                stored.add("chat_id", deal.get("id"));
                stored.addProperty("content", str(note, "content"));
                stored.addProperty("user_id", me);
                stored.addProperty("updated_at", now());
                store.insert("notes", stored);
            }
            chatChanged(deal, "chat.create", me);
            // The app (ChatRepository.createDeal) reads the new deal from "data"; the same fields at
            // the top level keep the callers that read them there working.
            JsonObject created = store.chatView(deal, me);
            JsonObject answer = created.deepCopy();
            answer.add("data", created);
            return answer;
        });
        Route editDeal = (ctx, me) -> {
            JsonObject deal = deal(ctx);
            JsonObject edited = deal.deepCopy();
            applyDeal(edited, body(ctx));
            store.table("chats").put(num(deal, "id", -1), edited);
            chatChanged(edited, "chat.update", me);
            return store.chatView(edited, me);
        };
        on(app, HandlerType.PUT, "deals/{id}", editDeal);
        on(app, HandlerType.PATCH, "deals/{id}", editDeal);
        on(app, HandlerType.GET, "deals/{id}", (ctx, me) -> store.chatView(deal(ctx), me));
        on(app, HandlerType.DELETE, "deals/{id}", (ctx, me) -> deleteChat(deal(ctx)));
        on(app, HandlerType.GET, "deals/{id}/customer_items", (ctx, me) -> {
            JsonObject deal = deal(ctx);
            JsonArray items = new JsonArray();
            double total = 0;
            for (String key : new String[]{"product_ids", "service_ids"}) {
                JsonElement given = deal.get(key);
                if (given == null || !given.isJsonArray()) continue;
                for (JsonElement entry : given.getAsJsonArray()) {
                    JsonObject product = store.get("products", num(entry.getAsJsonObject(), "id", -1));
                    if (product == null) continue;
                    double amount = entry.getAsJsonObject().get("amount").getAsDouble();
                    JsonObject item = new JsonObject();
                    item.add("customer_item", store.productView(product));
                    item.addProperty("amount", amount);
                    items.add(item);
                    total += amount * product.get("price").getAsDouble();
                }
            }
            JsonObject answer = data(items);
            JsonObject meta = new JsonObject();
            meta.addProperty("total_sum", total);
            answer.add("meta", meta);
            return answer;
        });
    }

    // ---- tasks

    private boolean taskVisible(JsonObject task, long me) {
        return num(task, "user_id", -1) == me || ids(task, "performer_ids").contains(me) || store.isAdmin(me);
    }

    private int urgentTasks(long me) {
        long endOfDay = OffsetDateTime.now().toLocalDate().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault())
            .toInstant().toEpochMilli();
        return store.where("tasks", t -> ids(t, "performer_ids").contains(me) && str(t, "done_at") == null
            && t.has("due_at") && !t.get("due_at").isJsonNull() && time(t.get("due_at")) < endOfDay).size();
    }

    private JsonObject task(Context ctx, long me) {
        JsonObject task = store.get("tasks", pathId(ctx, "id"));
        if (task == null || !taskVisible(task, me)) throw notFound();
        return task;
    }

    private void taskEvent(JsonObject task, String key) {
        Set<Long> audience = new LinkedHashSet<>(ids(task, "performer_ids"));
        audience.add(num(task, "user_id", -1));
        store.all("users").stream().filter(u -> "admin".equals(str(u, "company_role"))).forEach(u -> audience.add(num(u, "id", -1)));
        socket.emit(audience, key, null, u -> event("trackable", key.equals("task.delete") ? idOnly(num(task, "id", -1))
            : store.taskView(task, u)));
    }

    private void applyTask(JsonObject task, JsonObject body) {
        if (body.has("content") && (str(body, "content") == null || str(body, "content").isBlank())) {
            throw invalid("task.content", "Введите текст задачи");
        }
        merge(task, body, "content", "priority", "due_at", "kind", "chat_id", "client_id");
        TagsRoutes.applyProperties(store, task, body);
        if (body.has("performer_ids")) task.add("performer_ids", array(ids(body, "performer_ids")));
        if (body.has("status")) {
            if ("done".equals(str(body, "status"))) task.addProperty("done_at", now());
            else task.add("done_at", JsonNull.INSTANCE);
        }
    }

    private void registerTasks(Javalin app) {
        on(app, HandlerType.GET, "tasks", (ctx, me) -> {
            String status = query(ctx, "status") == null ? "undone" : query(ctx, "status");
            List<Long> chats = queryLongs(ctx, "chat_ids[]");
            List<Long> performers = queryLongs(ctx, "performer_ids[]");
            long userId = queryLong(ctx, "user_id", -1);
            long clientId = queryLong(ctx, "client_id", -1);
            String content = query(ctx, "content");
            List<JsonObject> tasks = store.where("tasks", t -> taskVisible(t, me)
                && (str(t, "done_at") != null) == status.equals("done")
                && (chats.isEmpty() || chats.contains(num(t, "chat_id", -1)))
                && (performers.isEmpty() || ids(t, "performer_ids").stream().anyMatch(performers::contains))
                && (userId == -1 || num(t, "user_id", -1) == userId || ids(t, "performer_ids").contains(userId))
                && (clientId == -1 || num(t, "client_id", -1) == clientId)
                && contains(str(t, "content"), content));
            tasks.sort(Comparator.comparingLong((JsonObject t) -> t.has("due_at") && !t.get("due_at").isJsonNull()
                ? time(t.get("due_at")) : Long.MAX_VALUE).thenComparingLong(t -> num(t, "id", 0)));
            List<JsonObject> shown = afterAnchor(tasks, queryLong(ctx, "task_id", 0), (int) queryLong(ctx, "per", 30));
            JsonObject answer = data(list(shown.stream().map(t -> store.taskView(t, me)).collect(Collectors.toList())));
            JsonObject meta = new JsonObject();
            meta.addProperty("urgent_tasks_count", urgentTasks(me));
            answer.add("meta", meta);
            return answer;
        });
        on(app, HandlerType.GET, "tasks/{id}", (ctx, me) -> store.taskView(task(ctx, me), me));
        on(app, HandlerType.POST, "tasks", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "task");
            if (str(body, "content") == null || str(body, "content").isBlank()) throw invalid("task.content", "Введите текст задачи");
            JsonObject task = new JsonObject();
            task.addProperty("user_id", me);
            task.add("performer_ids", array(List.of(me)));
            task.addProperty("created_at", now());
            applyTask(task, body);
            store.insert("tasks", task);
            taskEvent(task, "task.create");
            return store.taskView(task, me);
        });
        on(app, HandlerType.PUT, "tasks/{id}", (ctx, me) -> {
            JsonObject task = task(ctx, me);
            JsonObject edited = task.deepCopy();
            applyTask(edited, unwrap(body(ctx), "task"));
            store.table("tasks").put(num(task, "id", -1), edited);
            taskEvent(edited, "task.update");
            return store.taskView(edited, me);
        });
        on(app, HandlerType.DELETE, "tasks/{id}", (ctx, me) -> {
            JsonObject task = task(ctx, me);
            store.remove("tasks", num(task, "id", -1));
            taskEvent(task, "task.delete");
            return null;
        });
    }

    // ---- products (customer items)

    private JsonObject product(Context ctx) {
        JsonObject product = store.get("products", pathId(ctx, "id"));
        if (product == null) throw notFound();
        return product;
    }

    private void applyProduct(JsonObject product, JsonObject body) {
        if (body.has("name") && (str(body, "name") == null || str(body, "name").isBlank())) {
            throw invalid("customer_item.name", "Введите название");
        }
        if (body.has("price") && !body.get("price").isJsonNull()) {
            try {
                body.get("price").getAsDouble();
            } catch (RuntimeException e) {
                throw new ApiException(422, "customer_item.price", "invalid", "Неверная цена");
            }
        }
        merge(product, body, "name", "price", "units", "type");
        product.addProperty("updated_at", now());
    }

    private void registerProducts(Javalin app) {
        on(app, HandlerType.GET, "customer_items", (ctx, me) -> {
            String type = query(ctx, "type");
            String q = query(ctx, "query");
            List<JsonObject> products = store.where("products", p -> (type == null || type.equals(str(p, "type")))
                && contains(str(p, "name"), q));
            String ordering = query(ctx, "ordering") == null ? "name" : query(ctx, "ordering");
            Comparator<JsonObject> order = ordering.equals("price")
                ? Comparator.comparingDouble(p -> p.get("price").getAsDouble())
                : ordering.equals("created_at") ? Comparator.comparingLong(p -> time(p.get("created_at")))
                : Comparator.comparing(p -> String.valueOf(str(p, "name")).toLowerCase(Locale.ROOT));
            if ("desc".equals(query(ctx, "direction"))) order = order.reversed();
            products.sort(order.thenComparingLong(p -> num(p, "id", 0)));
            return data(list(afterAnchor(products, queryLong(ctx, "customer_item_id", 0), (int) queryLong(ctx, "per", 50))
                .stream().map(store::productView).collect(Collectors.toList())));
        });
        on(app, HandlerType.GET, "customer_items/{id}", (ctx, me) -> data(store.productView(product(ctx))));
        on(app, HandlerType.POST, "customer_items", (ctx, me) -> {
            JsonObject body = unwrap(body(ctx), "customer_item");
            if (str(body, "name") == null || str(body, "name").isBlank()) throw invalid("customer_item.name", "Введите название");
            JsonObject product = new JsonObject();
            product.addProperty("type", "product");
            product.addProperty("price", 0.0);
            product.addProperty("user_id", me);
            product.addProperty("created_at", now());
            applyProduct(product, body);
            store.insert("products", product);
            JsonObject view = store.productView(product);
            socket.emit(allUserIds(), "customer_item.created", null, u -> event("trackable", view));
            return data(view);
        });
        on(app, HandlerType.PATCH, "customer_items/{id}", (ctx, me) -> {
            JsonObject product = product(ctx);
            JsonObject edited = product.deepCopy();
            applyProduct(edited, unwrap(body(ctx), "customer_item"));
            store.table("products").put(num(product, "id", -1), edited);
            JsonObject view = store.productView(edited);
            socket.emit(allUserIds(), "customer_item.updated", null, u -> event("trackable", view));
            return data(view);
        });
        on(app, HandlerType.DELETE, "customer_items/{id}", (ctx, me) -> {
            long id = num(product(ctx), "id", -1);
            store.remove("products", id);
            socket.emit(allUserIds(), "customer_item.deleted", null, u -> event("trackable", idOnly(id)));
            return null;
        });
        on(app, HandlerType.GET, "customer_items/{id}/deals", (ctx, me) -> {
            long id = num(product(ctx), "id", -1);
            return dealsOf(ctx, me, c -> ids(c, "product_ids").contains(id) || ids(c, "service_ids").contains(id));
        });
    }
}

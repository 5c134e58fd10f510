/*
 * Reads a seed JSON object into one TreeMap per array-valued key, keyed by id. An item without an
 * id is numbered by its position (1, 2, ...), and lastIds keeps each table's highest id, so insert
 * hands out that value plus one. The view methods build a fresh per-user copy through strip, which
 * drops keys starting with "_" and "password". They then fill defaults and add derived fields such
 * as unread counts, last-message summaries, permissions and preview users, looked up from the
 * other tables. Nothing here locks, so callers synchronize on the store.
 */
package co.quateto.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stand-in's data: one in-memory table of JSON objects per collection of seed.json, keyed by id,
 * and the views that turn a stored object into the shape the app decodes for a given user. Callers
 * hold the store's lock (synchronized on it) while they read or change it.
 */
final class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final JsonObject company;
    final JsonObject plan;
    private final Map<String, TreeMap<Long, JsonObject>> tables = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();

    private Store(JsonObject seed) {
        company = seed.getAsJsonObject("company");
        plan = seed.getAsJsonObject("plan");
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            TreeMap<Long, JsonObject> table = table(entry.getKey());
            long n = 0;
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                JsonObject object = item.getAsJsonObject();
                long id = object.has("id") ? object.get("id").getAsLong() : ++n;
                object.addProperty("id", id);
                table.put(id, object);
                lastIds.merge(entry.getKey(), id, Math::max);
            }
        }
    }

    static Store load(InputStream in) {
        return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // ---- tables

    TreeMap<Long, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    List<JsonObject> all(String name) {
        return new ArrayList<>(table(name).values());
    }

    List<JsonObject> where(String name, Predicate<JsonObject> filter) {
        return table(name).values().stream().filter(filter).collect(Collectors.toList());
    }

    JsonObject get(String name, long id) {
        return table(name).get(id);
    }

    /** Stores a new object under the next free id of its table and returns it. */
    JsonObject insert(String name, JsonObject object) {
        long id = lastIds.merge(name, 1L, Long::sum);
        object.addProperty("id", id);
        table(name).put(id, object);
        return object;
    }

    JsonObject remove(String name, long id) {
        return table(name).remove(id);
    }

    // ---- small JSON helpers

    static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static long num(JsonObject o, String key, long fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsLong();
        } catch (RuntimeException notNumber) {
            return fallback;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<Long> ids(JsonObject o, String key) {
        List<Long> result = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonPrimitive()) result.add(item.getAsLong());
                else if (item.isJsonObject() && item.getAsJsonObject().has("id")) result.add(item.getAsJsonObject().get("id").getAsLong());
            }
        }
        return result;
    }

    static JsonArray array(Collection<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            if (value instanceof JsonElement) array.add((JsonElement) value);
            else if (value instanceof Number) array.add((Number) value);
            else array.add(String.valueOf(value));
        }
        return array;
    }

    /** A copy without the stand-in's own keys (those beginning with "_", and passwords). */
    static JsonObject strip(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().startsWith("_") || e.getKey().equals("password")) continue;
            copy.add(e.getKey(), e.getValue().deepCopy());
        }
        return copy;
    }

    static String letters(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (sb.length() < 2 && !part.isEmpty() && Character.isLetterOrDigit(part.codePointAt(0))) {
                sb.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            }
        }
        return sb.length() == 0 ? name.substring(0, 1) : sb.toString();
    }

    // ---- per-user chat state (favourite, muted, last read message), kept inside the chat

    static Set<Long> userSet(JsonObject chat, String key) {
        return new LinkedHashSet<>(ids(chat, key));
    }

    static void setUserFlag(JsonObject chat, String key, long userId, boolean on) {
        Set<Long> set = userSet(chat, key);
        if (on) set.add(userId); else set.remove(userId);
        chat.add(key, array(set));
    }

    long lastRead(long chatId, long userId) {
        for (JsonObject read : table("reads").values()) {
            if (num(read, "chat_id", -1) == chatId && num(read, "user_id", -1) == userId) return num(read, "message_id", 0);
        }
        return 0;
    }

    void markRead(long chatId, long userId, long messageId) {
        for (JsonObject read : table("reads").values()) {
            if (num(read, "chat_id", -1) == chatId && num(read, "user_id", -1) == userId) {
                read.addProperty("message_id", Math.max(messageId, num(read, "message_id", 0)));
                return;
            }
        }
        JsonObject read = new JsonObject();
        read.addProperty("chat_id", chatId);
        read.addProperty("user_id", userId);
        read.addProperty("message_id", messageId);
        insert("reads", read);
    }

    List<JsonObject> messagesOf(long chatId) {
        return where("messages", m -> num(m, "chat_id", -1) == chatId);
    }

    int unread(JsonObject chat, long userId) {
        long lastRead = lastRead(num(chat, "id", -1), userId);
        int count = 0;
        for (JsonObject m : messagesOf(num(chat, "id", -1))) {
            if (num(m, "id", 0) > lastRead && num(m, "user_id", -1) != userId) count++;
        }
        return count;
    }

    // ---- views: the shapes the app decodes

    String companyWorkspace() {
        return String.valueOf(num(company, "id", 1));
    }

    String displayName(JsonObject user) {
        if (user == null) return "";
        String name = str(user, "name");
        String last = str(user, "last_name");
        String full = ((name == null ? "" : name) + " " + (last == null ? "" : last)).trim();
        return full.isEmpty() ? (str(user, "email") == null ? "" : str(user, "email")) : full;
    }

    JsonObject user(long id) {
        JsonObject user = get("users", id);
        return user == null ? null : userView(user);
    }

    /** com.belbero.model.user.User */
    JsonObject userView(JsonObject user) {
        JsonObject v = strip(user);
        v.addProperty("display_name", displayName(user));
        if (!v.has("avatar_letters")) v.addProperty("avatar_letters", letters(displayName(user)));
        if (!v.has("avatar_color")) v.addProperty("avatar_color", "default");
        if (!v.has("confirmed")) v.addProperty("confirmed", true);
        if (!v.has("suspended")) v.addProperty("suspended", false);
        v.addProperty("company_id", num(user, "company_id", num(company, "id", 1)));
        v.addProperty("company_name", str(company, "name"));
        if (!v.has("properties")) v.add("properties", new JsonArray());
        return v;
    }

    /** com.belbero.model.AssignedUser */
    JsonObject assigned(long id) {
        JsonObject user = get("users", id);
        if (user == null) return null;
        JsonObject full = userView(user);
        JsonObject v = new JsonObject();
        for (String key : new String[]{"id", "display_name", "avatar_color", "avatar_letters", "image_url", "nickname"}) {
            if (full.has(key)) v.add(key, full.get(key));
        }
        return v;
    }

    JsonArray assignedList(List<Long> ids, int limit) {
        JsonArray array = new JsonArray();
        for (Long id : ids) {
            if (array.size() >= limit) break;
            JsonObject a = assigned(id);
            if (a != null) array.add(a);
        }
        return array;
    }

    JsonObject companySettings() {
        JsonObject settings = company.getAsJsonObject("settings");
        return settings == null ? new JsonObject() : settings.deepCopy();
    }

    /** com.belbero.model.company.Company */
    JsonObject companyView() {
        JsonObject v = strip(company);
        v.remove("settings");
        return v;
    }

    boolean isAdmin(long userId) {
        return "admin".equals(str(get("users", userId), "company_role"));
    }

    /** Whether the user is one of the company's (a user of another company names its own company_id). */
    boolean inCompany(JsonObject user) {
        return user != null && num(user, "company_id", num(company, "id", 1)) == num(company, "id", 1);
    }

    /** Why the company can not be used (com.belbero.model.bootstrap.Blocking), or null: deleted or blocked. */
    String companyBlocking() {
        if (str(company, "deleted_at") != null) return "company_deleted";
        return bool(company, "blocked") ? "company_blocked" : null;
    }

    /** Why this user can not use the app, or null: the company's blocking, else the user's suspension. */
    String blocking(long userId) {
        JsonObject user = get("users", userId);
        String blocking = inCompany(user) ? companyBlocking() : null;
        return blocking == null && bool(user, "suspended") ? "user_suspended" : blocking;
    }

    /** com.belbero.model.bootstrap.Profile */
    JsonObject profile(long userId, String token, String jwt) {
        JsonObject user = get("users", userId);
        JsonObject v = new JsonObject();
        v.addProperty("id", userId);
        v.addProperty("role", str(user, "company_role") == null ? "user" : str(user, "company_role"));
        v.addProperty("jwt", jwt);
        v.addProperty("token", token);
        long companyId = num(user, "company_id", num(company, "id", 1));
        v.addProperty("in_company", companyId > 0);
        v.add("workspace_ids", array(List.of(companyWorkspace())));
        v.addProperty("blocking", blocking(userId));
        v.addProperty("company_id", companyId);
        v.add("company_settings", companySettings());
        // The support chat: the user's personal chat with a user of another company (the support's).
        JsonObject support = new JsonObject();
        where("chats", c -> bool(c, "personal") && ids(c, "member_ids").contains(userId)
            && ids(c, "member_ids").stream().anyMatch(id -> !inCompany(get("users", id))))
            .stream().findFirst().ifPresent(c -> support.add("id", c.get("id")));
        v.add("support_chat", support.size() == 0 ? JsonNull.INSTANCE : support);
        return v;
    }

    /** com.belbero.model.message.Message */
    JsonObject messageView(JsonObject message) {
        JsonObject v = strip(message);
        if (!v.has("files")) v.add("files", new JsonArray());
        if (!v.has("reactions")) v.add("reactions", new JsonArray());
        if (!v.has("content")) v.addProperty("content", "");
        return v;
    }

    /** co.quateto.core.model.Chat, with the co.quateto.core.model.crm.Deal fields for deals, as userId sees it. */
    JsonObject chatView(JsonObject chat, long userId) {
        JsonObject v = strip(chat);
        long chatId = num(chat, "id", -1);
        List<Long> members = ids(chat, "member_ids");
        boolean member = members.contains(userId);
        boolean owner = num(chat, "owner_id", -1) == userId;
        v.addProperty("is_member", member);
        v.addProperty("members_count", members.size());
        v.add("without_tag_member_ids", array(members));
        if (!v.has("chat_subtype")) v.addProperty("chat_subtype", "discussion");
        if (!v.has("manager_ids")) v.add("manager_ids", new JsonArray());
        if (!v.has("group_tag_ids")) v.add("group_tag_ids", new JsonArray());
        v.addProperty("workspace_id", companyWorkspace());

        List<JsonObject> messages = messagesOf(chatId);
        v.addProperty("messages_count", messages.size());
        v.addProperty("unread_messages_count", unread(chat, userId));
        long lastRead = lastRead(chatId, userId);
        v.addProperty("last_read_message_id", lastRead == 0 ? -1 : lastRead);
        JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        if (last != null) {
            JsonObject lm = new JsonObject();
            lm.add("id", last.get("id"));
            lm.add("kind", last.get("kind"));
            lm.add("plain_content", last.get("content"));
            lm.addProperty("files_count", num(last, "files_count", 0));
            lm.addProperty("images_count", num(last, "images_count", 0));
            lm.add("user_id", last.get("user_id"));
            lm.addProperty("user_name", displayName(get("users", num(last, "user_id", -1))));
            lm.add("created_at", last.get("created_at"));
            v.add("last_message", lm);
            v.add("last_message_at", last.get("created_at"));
        } else {
            v.add("last_message_at", chat.has("created_at") ? chat.get("created_at") : new JsonPrimitive(now()));
        }

        boolean favorited = userSet(chat, "_favorited_by").contains(userId);
        v.addProperty("favorited", favorited);
        v.addProperty("favorite", favorited);
        v.addProperty("muted", userSet(chat, "_muted_by").contains(userId));
        v.addProperty("mentioned", false);

        boolean manage = owner || isAdmin(userId);
        JsonObject permissions = new JsonObject();
        permissions.addProperty("write", member);
        permissions.addProperty("invite", member);
        permissions.addProperty("kick", manage);
        permissions.addProperty("transfer", manage);
        permissions.addProperty("edit", manage);
        permissions.addProperty("archive", manage);
        permissions.addProperty("leave", member && !owner);
        permissions.addProperty("hide", member);
        permissions.addProperty("delete", manage);
        v.add("permissions", permissions);

        JsonObject ownerUser = user(num(chat, "owner_id", -1));
        if (ownerUser != null) v.add("owner", ownerUser);
        if (bool(chat, "personal")) {
            long other = members.stream().filter(id -> id != userId).findFirst().orElse(userId);
            JsonObject interlocutor = user(other);
            if (interlocutor != null) {
                v.add("personal_interlocutor", interlocutor);
                v.add("name", interlocutor.get("display_name"));
                v.add("avatar_letters", interlocutor.get("avatar_letters"));
                v.add("avatar_color", interlocutor.get("avatar_color"));
            }
        }
        if (!v.has("avatar_letters")) v.addProperty("avatar_letters", letters(str(v, "name")));

        if ("deal".equals(str(v, "chat_subtype"))) {
            List<Long> responsible = ids(chat, "responsible_user_ids");
            v.addProperty("responsible_users_count", responsible.size());
            v.add("first_responsible_users", assignedList(responsible, 3));
            if (!v.has("deal_state")) v.addProperty("deal_state", "working");
            if (!v.has("deal_cost")) v.addProperty("deal_cost", 0.0);
            if (!v.has("deal_number")) v.addProperty("deal_number", "#" + chatId);
            List<String> clientNames = new ArrayList<>();
            for (Long clientId : ids(chat, "client_ids")) {
                JsonObject client = get("clients", clientId);
                if (client != null) clientNames.add(str(client, "full_name"));
            }
            v.addProperty("clients_title", String.join(", ", clientNames));
            JsonObject note = where("notes", n -> num(n, "chat_id", -1) == chatId).stream().findFirst().orElse(null);
            v.addProperty("note_content", note == null ? "" : str(note, "content"));
            v.addProperty("with_active_tasks",
                !where("tasks", t -> num(t, "chat_id", -1) == chatId && str(t, "done_at") == null).isEmpty());
        }
        return v;
    }

    /** com.belbero.model.contact.Organization (with the clients that userId sees, as they see them) */
    JsonObject organizationView(JsonObject organization, boolean withClients, long userId) {
        JsonObject v = strip(organization);
        long id = num(organization, "id", -1);
        if (!v.has("inn") || v.get("inn").isJsonNull()) v.addProperty("inn", "");
        if (!v.has("name") || v.get("name").isJsonNull()) v.addProperty("name", "");
        List<Long> users = ids(organization, "user_ids");
        v.addProperty("users_count", users.size());
        v.add("preview_users", assignedList(users, 3));
        JsonObject creator = user(num(organization, "user_id", -1));
        if (creator != null) v.add("user", creator);
        if (!v.has("properties")) v.add("properties", new JsonArray());
        if (withClients) {
            JsonArray clients = new JsonArray();
            for (JsonObject client : where("clients", c -> num(c, "organization_id", -1) == id && str(c, "archived_at") == null
                && clientVisible(c, userId))) {
                clients.add(clientView(client, false, userId));
            }
            v.add("last_clients", clients);
        }
        return v;
    }

    /** Whether the user sees this client: one whose `visible_to` lists user ids is shown to those users only. */
    static boolean clientVisible(JsonObject client, long userId) {
        return !client.has("visible_to") || !client.get("visible_to").isJsonArray() || ids(client, "visible_to").contains(userId);
    }

    /** com.belbero.model.contact.Client, as userId sees it */
    JsonObject clientView(JsonObject client, boolean withOrganization, long userId) {
        JsonObject v = strip(client);
        long id = num(client, "id", -1);
        v.addProperty("format_order_number", "#" + id);
        if (!v.has("full_name") || v.get("full_name").isJsonNull()) v.addProperty("full_name", "");
        if (!v.has("phones") || v.get("phones").isJsonNull()) v.add("phones", new JsonArray());
        if (!v.has("emails") || v.get("emails").isJsonNull()) v.add("emails", new JsonArray());
        if (!v.has("properties")) v.add("properties", new JsonArray());
        List<Long> users = ids(client, "user_ids");
        v.addProperty("users_count", users.size());
        v.add("preview_users", assignedList(users, 3));
        JsonObject organization = get("organizations", num(client, "organization_id", -1));
        v.remove("organization_id");
        if (withOrganization && organization != null) v.add("organization", organizationView(organization, false, userId));
        // The company's who_can_edit_clients: everyone ("all"), or the client's own users, admins and managers.
        boolean change = "all".equals(str(company.getAsJsonObject("settings"), "who_can_edit_clients"))
            || users.contains(userId) || num(client, "user_id", -1) == userId
            || List.of("admin", "manager").contains(String.valueOf(str(get("users", userId), "company_role")));
        JsonObject permissions = new JsonObject();
        permissions.addProperty("delete", change);
        permissions.addProperty("archive", change && (!v.has("archived_at") || v.get("archived_at").isJsonNull()));
        v.add("permissions", permissions);
        return v;
    }

    /** com.belbero.model.call.Call: the client's record (as userId sees it) in place of its client_id. */
    JsonObject callView(JsonObject call, long userId) {
        JsonObject v = strip(call);
        JsonObject client = get("clients", num(call, "client_id", -1));
        v.remove("client_id");
        v.add("client", client == null ? JsonNull.INSTANCE : clientView(client, false, userId));
        return v;
    }

    /** co.quateto.core.model.Task */
    JsonObject taskView(JsonObject task, long userId) {
        JsonObject v = strip(task);
        JsonObject creator = user(num(task, "user_id", -1));
        v.add("user", creator == null ? userView(get("users", userId)) : creator);
        JsonArray performers = new JsonArray();
        for (Long id : ids(task, "performer_ids")) {
            JsonObject performer = user(id);
            if (performer != null) performers.add(performer);
        }
        v.add("performers", performers);
        if (!performers.isEmpty()) v.add("performer", performers.get(0));
        JsonObject chat = get("chats", num(task, "chat_id", -1));
        if (chat != null) {
            v.add("chat_name", chatView(chat, userId).get("name"));
            v.add("chat_type", chat.has("chat_subtype") ? chat.get("chat_subtype") : new JsonPrimitive("discussion"));
        }
        JsonObject client = get("clients", num(task, "client_id", -1));
        if (client != null) v.add("client_full_name", client.get("full_name"));
        JsonObject permissions = new JsonObject();
        permissions.addProperty("all", num(task, "user_id", -1) == userId || isAdmin(userId)
            || ids(task, "performer_ids").contains(userId));
        v.add("permissions", permissions);
        if (!v.has("properties")) v.add("properties", new JsonArray());
        return v;
    }

    /** com.belbero.model.product.Product */
    JsonObject productView(JsonObject product) {
        JsonObject v = strip(product);
        v.addProperty("format_order_number", "#" + num(product, "id", -1));
        if (!v.has("properties")) v.add("properties", new JsonArray());
        if (!v.has("price") || v.get("price").isJsonNull()) v.addProperty("price", 0.0);
        if (!v.has("type") || v.get("type").isJsonNull()) v.addProperty("type", "product");
        if (!v.has("units") || v.get("units").isJsonNull()) v.addProperty("units", "");
        JsonObject creator = user(num(product, "user_id", -1));
        v.add("user", creator == null ? JsonNull.INSTANCE : creator);
        return v;
    }

    /** com.belbero.model.tag.Tag */
    JsonObject tagView(JsonObject tag) {
        JsonObject v = strip(tag);
        v.remove("property");
        v.remove("user_ids");
        JsonObject color = get("colors", num(tag, "color_id", -1));
        v.addProperty("color", color == null ? "" : str(color, "value"));
        if (!v.has("updated_at")) v.add("updated_at", JsonNull.INSTANCE);
        v.addProperty("relations_count", ids(tag, "user_ids").size());
        return v;
    }

    /** co.quateto.core.model.crm.Stage */
    JsonObject stageView(JsonObject stage) {
        JsonObject v = strip(stage);
        JsonObject color = get("colors", num(stage, "color_id", -1));
        v.addProperty("color", color == null ? "" : str(color, "value"));
        if (!v.has("tag_name") || v.get("tag_name").isJsonNull()) v.addProperty("tag_name", "");
        if (!v.has("color_id") || v.get("color_id").isJsonNull()) v.addProperty("color_id", 0);
        return v;
    }

    List<JsonObject> stagesOf(long funnelId) {
        List<JsonObject> stages = where("stages", s -> num(s, "funnel_id", -1) == funnelId);
        stages.sort((a, b) -> Long.compare(num(a, "sort", 0), num(b, "sort", 0)));
        return stages;
    }

    /** co.quateto.core.model.crm.Funnel */
    JsonObject funnelView(JsonObject funnel, long userId) {
        JsonObject v = strip(funnel);
        JsonArray stages = new JsonArray();
        for (JsonObject stage : stagesOf(num(funnel, "id", -1))) stages.add(stageView(stage));
        v.add("stages", stages);
        // Funnels past the plan's funnels_limit (oldest first) are limited: no new deals, no moves.
        long limit = num(plan, "funnels_limit", Long.MAX_VALUE);
        v.addProperty("limited_by_plan", all("funnels").stream().filter(f -> num(f, "id", -1) < num(funnel, "id", -1)).count() >= limit);
        v.addProperty("favorite", userSet(funnel, "_favorited_by").contains(userId) || bool(funnel, "favorite"));
        List<Long> users = ids(funnel, "user_ids");
        v.addProperty("users_count", users.size());
        v.add("preview_users", assignedList(users, 3));
        if (!v.has("custom_property_ids")) v.add("custom_property_ids", JsonNull.INSTANCE);
        return v;
    }

    /** com.belbero.model.note.Note */
    JsonObject noteView(JsonObject note) {
        JsonObject v = strip(note);
        JsonObject author = user(num(note, "user_id", -1));
        v.add("last_updated_user", author == null ? JsonNull.INSTANCE : author);
        return v;
    }
}

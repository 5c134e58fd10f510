package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import static co.quateto.stub.Api.V3;
import static co.quateto.stub.Api.contains;
import static co.quateto.stub.Api.data;
import static co.quateto.stub.Api.notFound;
import static co.quateto.stub.Api.query;
import static co.quateto.stub.Api.queryLongs;
import static co.quateto.stub.Api.time;
import static co.quateto.stub.Store.bool;
import static co.quateto.stub.Store.ids;
import static co.quateto.stub.Store.now;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * Leads. E-mails: the filter and pages of `emails` (query, mailbox, ownership, after `email_id`).
 * Calls: the filter of `panel/calls`, spam marks of phone numbers (`phone.updated` events), call
 * records (a short generated WAV tone served under `records/{id}.wav`), and `POST pbx/calls`, the
 * stand-in's telephony: it stores a finished call and emits its `call.*` event as the PBX would.
 */
final class LeadsRoutes {

    private LeadsRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.POST, "spam_phones", (ctx, me) -> {
            String phone = str(Api.unwrap(Api.body(ctx), "spam_phone"), "phone");
            if (phone == null || phone.isBlank()) throw Api.invalid("spam_phone.phone", "Укажите номер");
            JsonObject spam = new JsonObject();
            spam.addProperty("phone", phone);
            spam.addProperty("normalized_phone", phone);
            spam.addProperty("created_at", now());
            api.store.insert("spam_phones", spam);
            markSpam(api, phone, true);
            return data(spam);
        });
        api.on(app, HandlerType.DELETE, "spam_phones", (ctx, me) -> {
            String phone = query(ctx, "phone");
            api.store.where("spam_phones", s -> phone != null && phone.equals(str(s, "phone")))
                .forEach(s -> api.store.remove("spam_phones", num(s, "id", -1)));
            markSpam(api, phone, false);
            return null;
        });
        api.on(app, HandlerType.GET, "calls/{id}/record", (ctx, me) -> {
            JsonObject call = api.store.get("calls", Api.pathId(ctx, "id"));
            if (call == null || !bool(call, "recorded")) throw notFound();
            String uri = ctx.scheme() + "://" + ctx.host() + V3 + "records/" + num(call, "id", -1) + ".wav";
            JsonObject record = new JsonObject();
            record.addProperty("uri", uri);
            record.addProperty("download_uri", uri + "?download=1");
            return data(record);
        });
        app.get(V3 + "records/{id}.wav", ctx -> ctx.contentType("audio/wav").result(tone(6)));
        api.on(app, HandlerType.POST, "pbx/calls", (ctx, me) -> {
            JsonObject call = Api.unwrap(Api.body(ctx), "call");
            call.addProperty("created_at", now());
            call.addProperty("active", false);
            if (!call.has("permissions")) call.add("permissions", Store.GSON.toJsonTree(java.util.Map.of("edit", true, "listen", true)));
            api.store.insert("calls", call);
            String key = bool(call, "missed") ? "call.missed"
                : "outgoing".equals(str(call, "direction")) ? "call.released" : "call.finished";
            api.socket.emit(api.allUserIds(), key, null, u -> api.event("trackable", api.store.callView(call, u)));
            return data(api.store.callView(call, me));
        });
    }

    /** Whether a call passes the `panel/calls` filter: query, type, virtual phones, employees, dates. */
    static boolean matches(Context ctx, Store store, JsonObject call) {
        String q = query(ctx, "query");
        JsonObject client = store.get("clients", num(call, "client_id", -1));
        if (q != null && !contains(str(call, "phone_number"), q) && !contains(client == null ? null : str(client, "full_name"), q)) {
            return false;
        }
        String type = query(ctx, "type");
        if (type != null) {
            List<String> flags = List.of(type.split(","));
            boolean incoming = "incoming".equals(str(call, "direction"));
            if (flags.contains("incoming") && !incoming || flags.contains("outgoing") && incoming) return false;
            if (flags.contains("missed") && !bool(call, "missed") || flags.contains("performed") && bool(call, "missed")) return false;
            if (flags.contains("accosts_only") && client == null) return false;
        }
        List<Long> phones = queryLongs(ctx, "virtual_phone_ids");
        if (!phones.isEmpty() && !phones.contains(num(call, "virtual_phone_id", -1))) return false;
        List<Long> employees = queryLongs(ctx, "employee_ids");
        if (!employees.isEmpty() && ids(call, "participants").stream().noneMatch(employees::contains)) return false;
        long created = time(call.get("created_at"));
        String from = query(ctx, "date_from");
        String to = query(ctx, "date_to");
        return (from == null || created >= time(new com.google.gson.JsonPrimitive(from)))
            && (to == null || created <= time(new com.google.gson.JsonPrimitive(to)));
    }

    /** The e-mails that pass the `emails` filter, newest first, a page of `limit` after `email_id`. */
    static List<JsonObject> emails(Context ctx, Store store, long me, List<JsonObject> rows) {
        String q = query(ctx, "query");
        String mailbox = query(ctx, "mailbox");
        boolean mine = "my".equals(query(ctx, "ownership"));
        List<JsonObject> emails = rows.stream()
            .filter(e -> q == null || contains(str(e, "title"), q) || contains(str(e, "content"), q)
                || contains(str(e, "from"), q) || contains(str(e, "from_name"), q))
            .filter(e -> mailbox == null || mailbox.equals(str(e, "mailbox")))
            .filter(e -> !mine || num(store.get("email_accounts", num(e, "email_account_id", -1)), "user_id", -1) == me)
            .sorted(java.util.Comparator.comparingLong((JsonObject e) -> -time(e.get("delivered_at"))))
            .collect(java.util.stream.Collectors.toList());
        long after = Api.queryLong(ctx, "email_id", -1);
        if (after != -1) {
            int index = -1;
            for (int i = 0; i < emails.size(); i++) if (num(emails.get(i), "id", -1) == after) index = i;
            emails = index == -1 ? List.of() : emails.subList(index + 1, emails.size());
        }
        return Api.page(emails, (int) Api.queryLong(ctx, "limit", 0));
    }

    /** Marks the calls of a number and tells everyone, as `phone.updated`. */
    private static void markSpam(Api api, String phone, boolean spam) {
        api.store.where("calls", c -> phone != null && phone.equals(str(c, "phone_number")))
            .forEach(c -> c.addProperty("spam", spam));
        JsonObject trackable = new JsonObject();
        trackable.addProperty("phone", phone);
        trackable.addProperty("normalized_phone", phone);
        trackable.addProperty("spam", spam);
        api.socket.emit(api.allUserIds(), "phone.updated", null, u -> api.event("trackable", trackable));
    }

    /** A mono 8 kHz 16-bit WAV of a 440 Hz tone, seconds long. */
    private static byte[] tone(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }
}

package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static co.quateto.stub.Api.query;
import static co.quateto.stub.Api.queryLong;
import static co.quateto.stub.Api.time;
import static co.quateto.stub.Store.bool;
import static co.quateto.stub.Store.ids;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * Analytics: every figure is computed from the calls the stand-in holds (and, for the
 * ad campaigns, the "ad_campaigns" table that ties a campaign to its tracking number and cost).
 */
final class AnalyticsRoutes {

    private AnalyticsRoutes() {
    }

    static void register(Api api, Javalin app) {
        Store store = api.store;

        // Calls per day (MM-dd-yyyy); with period=day, calls per hour of the given day ("dd-HH",
        // UTC) under "data" and the missed ones under "missed". Incoming calls only.
        api.on(app, HandlerType.GET, "analytics/call_activity", (ctx, me) -> {
            JsonObject result = new JsonObject();
            if ("day".equals(query(ctx, "period"))) {
                OffsetDateTime day = OffsetDateTime.parse(query(ctx, "day"));
                DateTimeFormatter hour = DateTimeFormatter.ofPattern("dd-HH");
                Map<String, Integer> all = new TreeMap<>();
                Map<String, Integer> missed = new TreeMap<>();
                for (JsonObject call : incoming(store)) {
                    OffsetDateTime at = at(call);
                    if (!at.withOffsetSameInstant(day.getOffset()).toLocalDate().equals(day.toLocalDate())) continue;
                    String key = at.withOffsetSameInstant(ZoneOffset.UTC).format(hour);
                    all.merge(key, 1, Integer::sum);
                    if (bool(call, "missed")) missed.merge(key, 1, Integer::sum);
                }
                result.add("data", counts(all));
                result.add("missed", counts(missed));
            } else {
                DateTimeFormatter date = DateTimeFormatter.ofPattern("MM-dd-yyyy");
                Map<String, Integer> days = new TreeMap<>();
                for (JsonObject call : incoming(store)) days.merge(at(call).format(date), 1, Integer::sum);
                result.add("data", counts(days));
            }
            return result;
        });

        // The company's employees ranked by the chosen metric, highest first.
        api.on(app, HandlerType.GET, "analytics/employees", (ctx, me) -> {
            List<JsonObject> calls = inPeriod(store, ctx);
            String sorting = query(ctx, "sorting") == null ? "incoming_answered" : query(ctx, "sorting");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject user : store.where("users", store::inCompany)) {
                long id = num(user, "id", -1);
                JsonObject row = new JsonObject();
                row.add("user", store.user(id));
                int answered = 0, missedCount = 0, outgoing = 0, duration = 0;
                for (JsonObject call : calls) {
                    if (!ids(call, "participants").contains(id)) continue;
                    boolean in = "incoming".equals(str(call, "direction"));
                    if (in && bool(call, "missed")) missedCount++;
                    else if (in) answered++;
                    else outgoing++;
                    duration += (int) num(call, "duration", 0);
                }
                row.addProperty("incoming_answered", answered);
                row.addProperty("incoming_missed", missedCount);
                row.addProperty("outgoing", outgoing);
                row.addProperty("calls_duration", duration);
                rows.add(row);
            }
            rows.sort(Comparator.comparingLong((JsonObject r) -> -num(r, sorting, 0)));
            long per = queryLong(ctx, "per", -1);
            return Api.list(per > 0 ? Api.page(rows, (int) per) : rows);
        });

        // Incoming calls of the period, answered against missed, in total and per employee.
        api.on(app, HandlerType.GET, "analytics/employee_calls", (ctx, me) -> {
            List<JsonObject> calls = inPeriod(store, ctx).stream()
                .filter(c -> "incoming".equals(str(c, "direction"))).collect(Collectors.toList());
            JsonArray employees = new JsonArray();
            for (JsonObject user : store.all("users")) {
                long id = num(user, "id", -1);
                List<JsonObject> own = calls.stream().filter(c -> ids(c, "participants").contains(id)).collect(Collectors.toList());
                if (own.isEmpty()) continue;
                JsonObject row = split(own);
                row.add("user", store.user(id));
                employees.add(row);
            }
            JsonObject total = split(calls);
            int people = Math.max(employees.size(), 1);
            total.addProperty("performed_calls_on_average", num(total, "performed_calls_count", 0) / (double) people);
            total.addProperty("missed_calls_on_average", num(total, "missed_calls_count", 0) / (double) people);
            JsonObject data = new JsonObject();
            data.add("total", total);
            data.add("employees", employees);
            return Api.data(data);
        });

        // Incoming calls of the period per tracking (virtual) number.
        api.on(app, HandlerType.GET, "analytics/incoming_calls", (ctx, me) -> {
            List<JsonObject> calls = inPeriod(store, ctx).stream()
                .filter(c -> "incoming".equals(str(c, "direction"))).collect(Collectors.toList());
            Map<Long, List<JsonObject>> byPhone = new LinkedHashMap<>();
            for (JsonObject call : calls) byPhone.computeIfAbsent(num(call, "virtual_phone_id", -1), k -> new ArrayList<>()).add(call);
            JsonArray details = new JsonArray();
            for (Map.Entry<Long, List<JsonObject>> e : byPhone.entrySet()) {
                JsonObject phone = store.get("virtual_phones", e.getKey());
                JsonObject row = figures(e.getValue(), calls.size());
                row.addProperty("phone_id", e.getKey());
                String number = phone == null ? "" : str(phone, "phone_number");
                String name = phone == null ? null : str(phone, "name");
                row.addProperty("phone_name", name == null ? number : name);
                row.addProperty("phone_number", number);
                details.add(row);
            }
            JsonObject total = figures(calls, calls.size());
            JsonObject average = figures(calls, calls.size());
            int phones = Math.max(byPhone.size(), 1);
            for (String key : new String[]{"calls_count", "performed_calls_count", "unique_calls_count"}) {
                average.addProperty(key, num(total, key, 0) / (double) phones);
            }
            JsonObject data = new JsonObject();
            data.add("details", details);
            data.add("average", average);
            data.add("total", total);
            return Api.data(data);
        });

        // Answered calls of the period by duration (seconds): up to 30, 30-60, over 60.
        api.on(app, HandlerType.GET, "analytics/call_duration", (ctx, me) -> {
            List<JsonObject> calls = inPeriod(store, ctx).stream()
                .filter(c -> !bool(c, "missed") && num(c, "duration", 0) > 0).collect(Collectors.toList());
            int[] buckets = new int[3];
            long sum = 0;
            for (JsonObject call : calls) {
                long d = num(call, "duration", 0);
                sum += d;
                buckets[d < 30 ? 0 : d <= 60 ? 1 : 2]++;
            }
            String[] titles = {"sec <30", "sec 30-60", "sec >60"};
            JsonArray data = new JsonArray();
            for (int i = 0; i < titles.length; i++) {
                JsonObject bucket = new JsonObject();
                bucket.addProperty("title", titles[i]);
                bucket.addProperty("count", buckets[i]);
                data.add(bucket);
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", calls.size());
            result.addProperty("average", calls.isEmpty() ? "0" : String.valueOf(sum / (double) calls.size()));
            result.add("data", data);
            return result;
        });

        // Each campaign's unique callers to its tracking number in the period and the cost of one.
        api.on(app, HandlerType.GET, "analytics/ad_campaigns", (ctx, me) -> {
            List<JsonObject> calls = inPeriod(store, ctx);
            JsonArray efficiency = new JsonArray();
            for (JsonObject campaign : store.all("ad_campaigns")) {
                long phone = num(campaign, "virtual_phone_id", -1);
                int unique = (int) calls.stream()
                    .filter(c -> "incoming".equals(str(c, "direction")) && num(c, "virtual_phone_id", -1) == phone)
                    .map(c -> str(c, "phone_number")).distinct().count();
                double cost = campaign.get("cost").getAsDouble();
                JsonObject row = new JsonObject();
                row.add("id", campaign.get("id"));
                row.add("name", campaign.get("name"));
                row.addProperty("uniq_calls_count", unique);
                row.addProperty("cost_uniq_calls", unique == 0 ? 0.0 : cost / unique);
                row.add("currency", campaign.get("currency"));
                row.addProperty("already_finished", bool(campaign, "finished"));
                efficiency.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("efficiency", efficiency);
            return result;
        });
    }

    private static OffsetDateTime at(JsonObject call) {
        return OffsetDateTime.parse(str(call, "created_at"));
    }

    private static List<JsonObject> incoming(Store store) {
        return store.where("calls", c -> "incoming".equals(str(c, "direction")));
    }

    /** The calls made between date_from and date_to (either may be left out). */
    private static List<JsonObject> inPeriod(Store store, Context ctx) {
        long from = query(ctx, "date_from") == null ? Long.MIN_VALUE : time(new com.google.gson.JsonPrimitive(query(ctx, "date_from")));
        long to = query(ctx, "date_to") == null ? Long.MAX_VALUE : time(new com.google.gson.JsonPrimitive(query(ctx, "date_to")));
        return store.where("calls", c -> time(c.get("created_at")) >= from && time(c.get("created_at")) <= to);
    }

    private static JsonObject counts(Map<String, Integer> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::addProperty);
        return o;
    }

    private static JsonObject split(List<JsonObject> calls) {
        long missed = calls.stream().filter(c -> bool(c, "missed")).count();
        JsonObject row = new JsonObject();
        row.addProperty("calls_count", calls.size());
        row.addProperty("performed_calls_count", calls.size() - missed);
        row.addProperty("missed_calls_count", missed);
        return row;
    }

    private static JsonObject figures(List<JsonObject> calls, int all) {
        long performed = calls.stream().filter(c -> !bool(c, "missed")).count();
        JsonObject row = new JsonObject();
        row.addProperty("calls_count", calls.size());
        row.addProperty("calls_percentage", all == 0 ? 0.0 : 100.0 * calls.size() / all);
        row.addProperty("performed_calls_count", performed);
        row.addProperty("performed_percentage", calls.isEmpty() ? 0.0 : 100.0 * performed / calls.size());
        row.addProperty("unique_calls_count", new HashSet<>(calls.stream().map(c -> str(c, "phone_number")).collect(Collectors.toList())).size());
        return row;
    }
}

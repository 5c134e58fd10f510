/*
 * A billing stand-in, for the billing service that cannot be had here. It reports the company's plan, its
 * add-ons and its licences as the app reads them (bootstrap's plan and addons, `GET billing/account`) and
 * shows them on a plain billing page (`GET /billing`); it takes no payment. The seeded company is on an
 * unpaid plan: no feature, no active add-on, no licence, a funnels limit below the seeded funnels. Only a
 * test's own call to the test-only `POST /stand-in/plan` changes that; the app never calls it.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static co.quateto.stub.Store.bool;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

final class BillingRoutes {

    private final Store store;
    private final JsonObject unpaidPlan;
    private final JsonObject seededAddons;
    private int licenses;
    private boolean paid;

    private BillingRoutes(Store store) {
        this.store = store;
        unpaidPlan = store.plan.deepCopy();
        seededAddons = addons(store);
    }

    /** Bootstrap's `addons`: each add-on's key and status. */
    static JsonObject addons(Store store) {
        JsonObject addons = new JsonObject();
        for (JsonObject addon : store.all("addons")) addons.addProperty(str(addon, "key"), str(addon, "status"));
        return addons;
    }

    static void register(Api api, Javalin app) {
        BillingRoutes billing = new BillingRoutes(api.store);
        // co.quateto.core.model.ReceiptData (CompanyRepository.subscription)
        api.on(app, HandlerType.GET, "billing/account", (ctx, me) -> billing.account());
        app.get("/billing", ctx -> {
            JsonObject account;
            synchronized (billing.store) {
                account = billing.account();
            }
            ctx.contentType("text/html; charset=utf-8").result(page(account));
        });
        // Test-only: sets the whole state; an empty body puts the company back on the seed's unpaid plan.
        // {"plan": {fields set on the plan, e.g. features, funnels_limit}, "addons": [keys turned on], "licenses": n}
        app.post("/stand-in/plan", ctx -> {
            JsonObject body = Api.body(ctx);
            synchronized (billing.store) {
                billing.set(body);
                Api.json(ctx, billing.account());
            }
        });
    }

    private void set(JsonObject body) {
        for (String key : new ArrayList<>(store.plan.keySet())) store.plan.remove(key);
        for (Map.Entry<String, JsonElement> e : unpaidPlan.entrySet()) store.plan.add(e.getKey(), e.getValue().deepCopy());
        if (body.has("plan")) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("plan").entrySet()) store.plan.add(e.getKey(), e.getValue().deepCopy());
        }
        List<String> on = new ArrayList<>();
        if (body.has("addons")) body.getAsJsonArray("addons").forEach(key -> on.add(key.getAsString()));
        for (JsonObject addon : store.all("addons")) {
            String key = str(addon, "key");
            addon.addProperty("status", on.contains(key) ? "active" : str(seededAddons, key));
        }
        licenses = (int) num(body, "licenses", 0);
        paid = body.size() > 0;
    }

    private JsonObject account() {
        long used = store.where("users", u -> store.inCompany(u) && !bool(u, "suspended")).size();
        JsonObject receipt = new JsonObject();
        receipt.add("trial_end_at", store.company.get("trial_end_at"));
        receipt.add("next_payment_at", store.company.get("next_payment_at"));
        receipt.addProperty("current_price", num(store.plan, "price", 0));
        receipt.addProperty("licenses_total", licenses);
        receipt.addProperty("licenses_used", used);
        receipt.addProperty("licenses_available", Math.max(0, licenses - used));
        JsonObject account = new JsonObject();
        account.add("receipt", receipt);
        account.add("wallet", JsonNull.INSTANCE);
        account.addProperty("addons_blocked", !paid);
        account.add("plan", store.plan.deepCopy());
        account.addProperty("payed", paid);
        account.add("addons", addons(store));
        return account;
    }

    private static String page(JsonObject account) {
        JsonObject plan = account.getAsJsonObject("plan");
        JsonObject receipt = account.getAsJsonObject("receipt");
        JsonArray features = plan.getAsJsonArray("features");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Подписка</title></head><body>")
            .append("<p>Стенд оплаты: здесь ничего не оплачивается.</p>")
            .append("<h1>Тариф «").append(str(plan, "name")).append("»</h1>")
            .append("<p>").append(account.get("payed").getAsBoolean() ? "Оплачен" : "Не оплачен").append("</p>")
            .append("<p>Возможности: ").append(features == null || features.isEmpty() ? "нет" : features.toString()).append("</p>")
            .append("<p>Воронок: ").append(num(plan, "funnels_limit", 0)).append("</p>")
            .append("<p>Свободных лицензий: ").append(num(receipt, "licenses_available", 0))
            .append(" из ").append(num(receipt, "licenses_total", 0)).append("</p><ul>");
        for (Map.Entry<String, JsonElement> addon : account.getAsJsonObject("addons").entrySet()) {
            html.append("<li>").append(addon.getKey()).append(": ").append(addon.getValue().getAsString()).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}

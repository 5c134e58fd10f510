/*
 * Part of the server stand-in (see Main): it replaces the back end's company settings, which cannot be
 * had here.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

/**
 * The company's settings (CompanyRepository.saveCompanyCurrency / saveClientVisibilitySetting):
 * `PUT company_settings` with a list of {name, value} settings, stored in the company's settings
 * object that bootstrap serves as profile.company_settings. Only admins may change them.
 */
final class CompanyRoutes {
    private CompanyRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.PUT, "company_settings", (ctx, me) -> {
            if (!api.store.isAdmin(me)) throw new Api.ApiException(403, "base", "forbidden", "Недостаточно прав");
            JsonObject body = Api.body(ctx);
            JsonElement list = body.has("company_settings") ? body.get("company_settings") : body.get("companySettings");
            if (list == null || !list.isJsonArray()) throw Api.invalid("company_settings", "Нет настроек");
            JsonObject settings = api.store.company.getAsJsonObject("settings");
            for (JsonElement item : (JsonArray) list) {
                JsonObject setting = item.getAsJsonObject();
                settings.add(setting.get("name").getAsString(), setting.get("value").deepCopy());
            }
            return new JsonObject();
        });
    }
}

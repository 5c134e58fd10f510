/*
 * Part of the server stand-in (see Main): it replaces the back end's check of organizations for a
 * taken INN, which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;

import static co.quateto.stub.Api.V3;
import static co.quateto.stub.Store.str;

/**
 * Organizations: a new organization whose INN another organization already has is refused with
 * an error on its INN field, as the server warns of a duplicate.
 */
final class OrganizationRoutes {

    private OrganizationRoutes() {
    }

    static void register(Api api, Javalin app) {
        for (String base : new String[]{"organizations", "panel/organizations"}) {
            app.before(V3 + base, ctx -> {
                if (!"POST".equals(ctx.method().name())) return;
                JsonObject organization = Api.unwrap(Api.body(ctx), "organization");
                String inn = str(organization, "inn");
                if (inn == null || inn.isBlank()) return;
                if (!api.store.where("organizations", o -> inn.equals(str(o, "inn"))).isEmpty()) {
                    throw new Api.ApiException(422, "organization.inn", "taken", "Организация с таким ИНН уже существует");
                }
            });
        }
    }
}

/*
 * Part of the server stand-in (see Main): it replaces the back end's editing of custom fields, which
 * cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import static co.quateto.stub.Store.bool;
import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * Custom fields of one entity type (BootstrapRepository.editFields): `PUT custom_properties` with
 * {entity_type, properties: [{id, name, field, data_type, hidden, deleted}]} in the order the user
 * left them. A property without id is created, one marked deleted is removed, the others take the
 * new name and hidden flag. Answers the entity's properties in the order sent; bootstrap serves them
 * from then on.
 */
final class FieldsRoutes {
    private FieldsRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.PUT, "custom_properties", (ctx, me) -> {
            JsonObject body = Api.body(ctx);
            String entity = str(body, "entity_type");
            JsonElement list = body.get("properties");
            if (entity == null || list == null || !list.isJsonArray()) throw Api.invalid("properties", "Нет полей");
            for (JsonElement item : (JsonArray) list) {
                JsonObject p = item.getAsJsonObject();
                String name = str(p, "name");
                if (!bool(p, "deleted") && (name == null || name.isBlank())) {
                    throw Api.invalid("property.name", "Введите название поля");
                }
            }
            JsonArray result = new JsonArray();
            for (JsonElement item : (JsonArray) list) {
                JsonObject p = item.getAsJsonObject();
                long id = num(p, "id", -1);
                if (bool(p, "deleted")) {
                    if (id != -1) api.store.remove("custom_properties", id);
                    continue;
                }
                JsonObject property = id == -1 ? null : api.store.get("custom_properties", id);
                if (property == null) {
                    property = new JsonObject();
                    property.addProperty("field", str(p, "field") == null ? "custom" : str(p, "field"));
                    property.addProperty("data_type", str(p, "data_type"));
                    property.addProperty("entity_type", entity);
                    property.addProperty("required", false);
                    api.store.insert("custom_properties", property);
                }
                property.addProperty("name", str(p, "name"));
                property.addProperty("hidden", bool(p, "hidden"));
                result.add(property.deepCopy());
            }
            return Api.data(result);
        });
    }
}

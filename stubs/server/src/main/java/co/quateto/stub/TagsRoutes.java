/*
 * Part of the server stand-in (see Main): it replaces the back end's tags of properties, which cannot
 * be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import static co.quateto.stub.Api.body;
import static co.quateto.stub.Api.data;
import static co.quateto.stub.Api.notFound;
import static co.quateto.stub.Api.pathId;
import static co.quateto.stub.Api.unwrap;
import static co.quateto.stub.Store.str;

/**
 * One tag of a property: read, create, rename or recolour, delete
 * (custom_properties/{property}/custom_tags[/{id}], body {"custom_tag": {name, color_id}}).
 * A blank name, or one another tag of the property has, is refused on the name field.
 */
final class TagsRoutes {

    private TagsRoutes() {
    }

    static void register(Api api, Javalin app) {
        Store store = api.store;
        String path = "custom_properties/{property}/custom_tags";
        api.on(app, HandlerType.GET, path + "/{id}", (ctx, me) -> data(store.tagView(tag(store, ctx.pathParam("property"), pathId(ctx, "id")))));
        api.on(app, HandlerType.POST, path, (ctx, me) -> {
            String property = ctx.pathParam("property");
            JsonObject request = unwrap(body(ctx), "custom_tag");
            JsonObject tag = new JsonObject();
            tag.addProperty("property", property);
            tag.addProperty("name", name(store, property, request, -1));
            tag.addProperty("color_id", request.has("color_id") && !request.get("color_id").isJsonNull() ? request.get("color_id").getAsLong() : 1);
            tag.addProperty("created_at", Store.now());
            return data(store.tagView(store.insert("tags", tag)));
        });
        api.on(app, HandlerType.PUT, path + "/{id}", (ctx, me) -> {
            String property = ctx.pathParam("property");
            JsonObject tag = tag(store, property, pathId(ctx, "id"));
            JsonObject request = unwrap(body(ctx), "custom_tag");
            if (request.has("name") && !request.get("name").isJsonNull()) tag.addProperty("name", name(store, property, request, pathId(ctx, "id")));
            if (request.has("color_id") && !request.get("color_id").isJsonNull()) tag.add("color_id", request.get("color_id"));
            return data(store.tagView(tag));
        });
        api.on(app, HandlerType.DELETE, path + "/{id}", (ctx, me) -> {
            tag(store, ctx.pathParam("property"), pathId(ctx, "id"));
            store.remove("tags", pathId(ctx, "id"));
            return new JsonObject();
        });
    }

    private static JsonObject tag(Store store, String property, long id) {
        JsonObject tag = store.get("tags", id);
        if (tag == null || !property.equals(str(tag, "property"))) throw notFound();
        return tag;
    }

    private static String name(Store store, String property, JsonObject request, long self) {
        String name = request.has("name") && !request.get("name").isJsonNull() ? request.get("name").getAsString().trim() : "";
        if (name.isEmpty()) throw new Api.ApiException(422, "name", "custom_tag.error", "Введите название тега");
        boolean taken = store.where("tags", t -> property.equals(str(t, "property")) && Store.num(t, "id", -1) != self
            && name.equalsIgnoreCase(str(t, "name"))).size() > 0;
        if (taken) throw new Api.ApiException(422, "name", "custom_tag.error", "Тег с таким названием уже есть");
        return name;
    }

    /**
     * An entity's property values as its edit sends them ({"properties": [{id, value}]}): each one
     * replaces the entity's value of that custom property, kept with the property's data type,
     * entity type and field, as the app reads them back. Tags attached to a deal are such a value.
     */
    static void applyProperties(Store store, JsonObject entity, JsonObject fields) {
        if (!fields.has("properties") || !fields.get("properties").isJsonArray()) return;
        com.google.gson.JsonArray kept = entity.has("properties") ? entity.getAsJsonArray("properties") : new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement element : fields.getAsJsonArray("properties")) {
            JsonObject sent = element.getAsJsonObject();
            JsonObject property = store.get("custom_properties", Store.num(sent, "id", -1));
            if (property == null) continue;
            for (int i = kept.size() - 1; i >= 0; i--) {
                if (Store.num(kept.get(i).getAsJsonObject(), "id", -2) == Store.num(property, "id", -1)) kept.remove(i);
            }
            JsonObject value = new JsonObject();
            for (String key : new String[]{"id", "name", "data_type", "entity_type", "field"}) value.add(key, property.get(key));
            value.add("value", sent.get("value"));
            kept.add(value);
        }
        entity.add("properties", kept);
    }
}

/*
 * Part of the server stand-in (see Main): it replaces the back end's discussion details (a chat's
 * group tags and avatar), which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static co.quateto.stub.Api.notFound;
import static co.quateto.stub.Api.pathId;
import static co.quateto.stub.Store.array;
import static co.quateto.stub.Store.ids;

/**
 * A discussion's group tags: DELETE chats/{id}/group_tags/{tagId} takes the tag
 * out of the chat (its members stay only where they are members themselves) and tells the chat's
 * members ("group_tag.kick", the tag as trackable, the chat as context). Only the chat's owner
 * or an admin may, as for kicking a member.
 * POST chats/{id}/avatar (multipart part "image") keeps the picture in memory, serves it under
 * /chat_avatars/{id} and makes it the chat's avatar_url (told to the members as "chat.update").
 */
final class ChatDetailsRoutes {

    private ChatDetailsRoutes() {
    }

    static void register(Api api, Javalin app) {
        Store store = api.store;
        api.on(app, HandlerType.DELETE, "chats/{id}/group_tags/{tagId}", (ctx, me) -> {
            JsonObject chat = store.get("chats", pathId(ctx, "id"));
            if (chat == null || !ids(chat, "member_ids").contains(me)) throw notFound();
            if (Store.num(chat, "owner_id", -1) != me && !store.isAdmin(me)) {
                throw new Api.ApiException(403, "base", "forbidden", "Нет прав на изменение обсуждения");
            }
            long tagId = pathId(ctx, "tagId");
            Set<Long> tags = new LinkedHashSet<>(ids(chat, "group_tag_ids"));
            if (!tags.remove(tagId)) throw notFound();
            chat.add("group_tag_ids", array(tags));
            JsonObject tag = store.tagView(store.get("tags", tagId));
            api.socket.emit(ids(chat, "member_ids"), "group_tag.kick", chat, u -> {
                JsonObject event = api.event("trackable", tag);
                event.add("context", store.chatView(chat, u));
                return event;
            });
            return null;
        });
        Map<Long, byte[]> avatars = new HashMap<>();
        app.get("/chat_avatars/{id}", ctx -> {
            byte[] image = avatars.get(Long.parseLong(ctx.pathParam("id")));
            if (image == null) ctx.status(404);
            else ctx.contentType("image/*").result(image);
        });
        api.on(app, HandlerType.POST, "chats/{id}/avatar", (ctx, me) -> {
            JsonObject chat = store.get("chats", pathId(ctx, "id"));
            if (chat == null || !ids(chat, "member_ids").contains(me)) throw notFound();
            if (Store.num(chat, "owner_id", -1) != me && !store.isAdmin(me)) {
                throw new Api.ApiException(403, "base", "forbidden", "Нет прав на изменение обсуждения");
            }
            UploadedFile file = ctx.uploadedFile("image");
            if (file == null) throw Api.invalid("image", "Выберите изображение");
            long chatId = Store.num(chat, "id", -1);
            try (InputStream in = file.content()) {
                avatars.put(chatId, in.readAllBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = "http://" + ctx.host() + "/chat_avatars/" + chatId + "?v=" + System.currentTimeMillis();
            chat.addProperty("avatar_url", url);
            api.socket.emit(ids(chat, "member_ids"), "chat.update", chat, u -> api.event("trackable", store.chatView(chat, u)));
            JsonObject answer = new JsonObject();
            answer.addProperty("image", url);
            return answer;
        });
    }
}

package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.LinkedHashSet;
import java.util.Set;

import static co.quateto.stub.Api.notFound;
import static co.quateto.stub.Api.pathId;
import static co.quateto.stub.Store.array;
import static co.quateto.stub.Store.ids;

/**
 * A discussion's group tags (issue 6, job 7): DELETE chats/{id}/group_tags/{tagId} takes the tag
 * out of the chat (its members stay only where they are members themselves) and tells the chat's
 * members ("group_tag.kick", the tag as trackable, the chat as context). Only the chat's owner
 * or an admin may, as for kicking a member.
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
    }
}

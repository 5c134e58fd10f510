/*
 * Part of the server stand-in (see Main): it replaces the back end's upload of a user's avatar, which
 * cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The profile edit form's avatar: the uploaded picture is kept in memory, served
 * back under /avatars/{user id}, and becomes the user's image_url (told to everyone as
 * `user.update`).
 */
final class UserRoutes {
    private UserRoutes() {
    }

    static void register(Api api, Javalin app) {
        Map<Long, byte[]> avatars = new HashMap<>();
        app.get("/avatars/{id}", ctx -> {
            byte[] image = avatars.get(Long.parseLong(ctx.pathParam("id")));
            if (image == null) ctx.status(404);
            else ctx.contentType("image/*").result(image);
        });
        api.on(app, HandlerType.PUT, "profile/avatar", (ctx, me) -> {
            UploadedFile file = ctx.uploadedFile("image");
            if (file == null) throw Api.invalid("image", "Выберите изображение");
            try (InputStream in = file.content()) {
                avatars.put(me, in.readAllBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = "http://" + ctx.host() + "/avatars/" + me + "?v=" + System.currentTimeMillis();
            api.store.get("users", me).addProperty("image_url", url);
            JsonObject view = api.store.user(me);
            api.socket.emit(api.allUserIds(), "user.update", null, u -> api.event("trackable", view));
            JsonObject answer = new JsonObject();
            answer.addProperty("image", url);
            return answer;
        });
    }
}

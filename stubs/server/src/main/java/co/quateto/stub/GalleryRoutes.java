/*
 * Part of the server stand-in (see Main): it replaces the back end's chat gallery and its image
 * hosting (pictures, image proxy), which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static co.quateto.stub.Store.num;
import static co.quateto.stub.Store.str;

/**
 * The chat gallery: `GET chats/{id}/images?per=&direction=asc|desc&image_id=` answers the image
 * files of the chat's messages, each with its message's text (`{"image": file, "message_text"}`),
 * by file id: `asc` from image_id on, `desc` from image_id back (image_id itself included both
 * ways); without image_id from the first or from the last. `GET /gallery/{name}` serves a small
 * picture (a plain colour square) at the address the seeded image files give; `GET /imageproxy/...`
 * stands in for the image proxy the app loads pictures through.
 */
final class GalleryRoutes {

    private GalleryRoutes() {
    }

    static void register(Api api, Javalin app) {
        api.on(app, HandlerType.GET, "chats/{id}/images", (ctx, me) -> {
            JsonObject chat = api.store.get("chats", Api.pathId(ctx, "id"));
            if (chat == null || !Store.ids(chat, "member_ids").contains(me)) throw Api.notFound();
            long anchor = Api.queryLong(ctx, "image_id", -1);
            boolean desc = "desc".equals(Api.query(ctx, "direction"));
            List<JsonObject> images = new ArrayList<>();
            for (JsonObject message : api.store.messagesOf(num(chat, "id", -1))) {
                if (!message.has("files") || !message.get("files").isJsonArray()) continue;
                for (JsonElement element : message.getAsJsonArray("files")) {
                    JsonObject file = element.getAsJsonObject();
                    long id = num(file, "id", -1);
                    if (!"image".equals(str(file, "file_type")) || anchor > 0 && (desc ? id > anchor : id < anchor)) continue;
                    JsonObject row = new JsonObject();
                    row.add("image", file);
                    row.addProperty("message_text", str(message, "content") == null ? "" : str(message, "content"));
                    images.add(row);
                }
            }
            images.sort(Comparator.comparingLong(row -> (desc ? -1 : 1) * num(row.getAsJsonObject("image"), "id", 0)));
            return Api.data(Api.list(Api.page(images, (int) Api.queryLong(ctx, "per", 30))));
        });
        app.get("/gallery/{name}", ctx -> {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            int colour = 0x3F51B5 ^ ctx.pathParam("name").hashCode() & 0x7F7F7F;
            for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ctx.contentType("image/png").result(png.toByteArray());
        });
        // The app's image proxy (`image_proxy_base_url`): `/imageproxy/{size,format,quality}/{original url}`
        // answers the original unchanged when it lives on this stand-in, else 404.
        app.get("/imageproxy/*", ctx -> {
            String rest = ctx.path().substring("/imageproxy/".length());
            String original = rest.substring(rest.indexOf('/') + 1).replaceFirst("^(https?:)/+", "$1//");
            if (!original.startsWith("http://" + ctx.host() + "/")) {
                ctx.status(404);
                return;
            }
            HttpResponse<byte[]> answer = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(original)).build(), HttpResponse.BodyHandlers.ofByteArray());
            ctx.status(answer.statusCode()).result(answer.body());
            answer.headers().firstValue("content-type").ifPresent(ctx::contentType);
        });
    }
}

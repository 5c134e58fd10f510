package co.quateto.stub;

import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The S3 direct upload that the bootstrap's `s3` settings name: `direct_url` is this
 * stand-in's `/s3`, and every other entry is a form field the app posts beside the file. `POST /s3`
 * (multipart: `key`, the fields, then `file`) keeps the bytes in memory under the key, where S3's
 * `${filename}` placeholder becomes the uploaded file's name, and answers `success_action_status`;
 * `GET /s3/{key}` serves them back. A message registers the upload by sending the key in its `files`.
 */
final class S3Routes {
    private static final Map<String, byte[]> OBJECTS = new HashMap<>();
    private static final Map<String, String> URLS = new HashMap<>();

    private S3Routes() {
    }

    /** The bootstrap's `s3` section: where and how the app uploads (the key's `replace-uuid` the app fills in). */
    static JsonObject settings(Context ctx) {
        JsonObject s3 = new JsonObject();
        s3.addProperty("direct_url", "http://" + ctx.host() + "/s3");
        s3.addProperty("key", "uploads/replace-uuid/${filename}");
        s3.addProperty("acl", "private");
        s3.addProperty("success_action_status", "201");
        return s3;
    }

    /** Where an uploaded key is served; a key never uploaded stays as it is. */
    static String url(String key) {
        synchronized (OBJECTS) {
            return URLS.getOrDefault(key, key);
        }
    }

    static void register(Api api, Javalin app) {
        app.post("/s3", ctx -> {
            String key = ctx.formParam("key");
            UploadedFile file = ctx.uploadedFile("file");
            if (key == null || key.isBlank() || file == null) {
                ctx.status(400).contentType("application/xml")
                    .result("<Error><Code>InvalidArgument</Code><Message>key and file are required</Message></Error>");
                return;
            }
            key = key.replace("${filename}", file.filename());
            try (InputStream in = file.content()) {
                byte[] bytes = in.readAllBytes();
                synchronized (OBJECTS) {
                    OBJECTS.put(key, bytes);
                    URLS.put(key, "http://" + ctx.host() + "/s3/" + key);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String status = ctx.formParam("success_action_status");
            ctx.status(status == null ? 204 : Integer.parseInt(status)).contentType("application/xml")
                .result("<PostResponse><Key>" + key + "</Key></PostResponse>");
        });
        app.get("/s3/<key>", ctx -> {
            byte[] bytes;
            synchronized (OBJECTS) {
                bytes = OBJECTS.get(ctx.pathParam("key"));
            }
            if (bytes == null) ctx.status(404);
            else ctx.contentType("application/octet-stream").result(bytes);
        });
    }
}

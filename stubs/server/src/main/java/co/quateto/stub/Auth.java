package co.quateto.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.http.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Credentials of the stand-in. A user's token and JWT are derived from the user's id and password, so
 * they stay valid across restarts of the stand-in and need no session table. The app sends them back as
 * {@code x-auth-id}/{@code x-auth-token} or {@code Authorization: Bearer <jwt>}; the socket as
 * {@code token=<jwt>}.
 */
final class Auth {

    private final Store store;

    Auth(Store store) {
        this.store = store;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    String token(long userId) {
        JsonObject user = store.get("users", userId);
        return HexFormat.of().formatHex(sha256("stub|" + userId + "|" + Store.str(user, "password"))).substring(0, 32);
    }

    String jwt(long userId) {
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", userId);
        payload.addProperty("company_id", Store.num(store.company, "id", 1));
        String body = header + "." + b64(Store.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(sha256(body + "|" + token(userId)));
    }

    /** The user a JWT names, or -1 when it is not one the stand-in issued. */
    long userOfJwt(String jwt) {
        if (jwt == null) return -1;
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return -1;
        try {
            JsonObject payload = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            long userId = payload.get("sub").getAsLong();
            return store.get("users", userId) != null && jwt(userId).equals(jwt) ? userId : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The signed-in user of a request, or -1. */
    long userOf(Context ctx) {
        String authorization = ctx.header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            long userId = userOfJwt(authorization.substring(7).trim());
            if (userId != -1) return userId;
        }
        String id = ctx.header("x-auth-id");
        String token = ctx.header("x-auth-token");
        if (id != null && token != null) {
            try {
                long userId = Long.parseLong(id.trim());
                if (store.get("users", userId) != null && token(userId).equals(token.trim())) return userId;
            } catch (NumberFormatException ignored) {
                // not a user id
            }
        }
        return -1;
    }

    /** The user with this e-mail and password, or -1. */
    long signIn(String email, String password) {
        if (email == null || password == null) return -1;
        for (JsonObject user : store.all("users")) {
            if (email.trim().equalsIgnoreCase(Store.str(user, "email")) && password.equals(Store.str(user, "password"))) {
                return Store.num(user, "id", -1);
            }
        }
        return -1;
    }
}

/*
 * Part of the server stand-in (see Main): it replaces the back end's Socket.IO server (live events,
 * presence, typing), which cannot be had here.
 */
package co.quateto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.websocket.WsContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Socket.IO 2 over Engine.IO 3, websocket transport only, as io.socket:socket.io-client 1.0.x speaks
 * it (the app's app.route.SocketClient): open packet, "40" connect, ping "2" / pong "3", events
 * {@code 42["name",...]}, acks {@code 42<id>[...]} answered {@code 43<id>[...]}. Handles the events the
 * app emits (device_subscription, subscribe, unsubscribe, typing, device_receipt) and sends it
 * "activity" and "updatechat" events when data changes, plus "device_history" on subscription.
 */
final class SocketIo {

    /** One connected socket. */
    private static final class Connection {
        final WsContext ws;
        final long userId;
        final Set<String> rooms = ConcurrentHashMap.newKeySet();
        volatile String deviceId;

        Connection(WsContext ws, long userId) {
            this.ws = ws;
            this.userId = userId;
        }

        /** A connection that died (IOException) is only logged: the others, and the next connect, go on. */
        synchronized void send(String frame) {
            try {
                ws.send(frame);
            } catch (Exception e) {
                System.err.println("socket send failed: " + e);
            }
        }
    }

    /** What a device has been sent and has confirmed (device_receipt). */
    private static final class Device {
        final long userId;
        int since;
        final Set<String> received = new LinkedHashSet<>();

        Device(long userId, int since) {
            this.userId = userId;
            this.since = since;
        }
    }

    private static final JsonPrimitive TRUE = new JsonPrimitive(true);

    private final Auth auth;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<Long, List<JsonObject>> history = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    SocketIo(Auth auth) {
        this.auth = auth;
    }

    void register(Javalin app) {
        app.ws("/socket.io", ws -> {
            ws.onConnect(ctx -> {
                long userId = auth.userOfJwt(ctx.queryParam("token"));
                String sid = UUID.randomUUID().toString().replace("-", "");
                ctx.send("0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
                if (userId == -1) {
                    ctx.send("44\"unauthorized\"");
                    ctx.closeSession();
                    return;
                }
                boolean firstOfUser = connections.values().stream().noneMatch(c -> c.userId == userId);
                connections.put(ctx.sessionId(), new Connection(ctx, userId));
                ctx.send("40");
                if (firstOfUser) presence(userId, "user.online");
            });
            ws.onMessage(ctx -> onFrame(connections.get(ctx.sessionId()), ctx.message()));
            ws.onClose(ctx -> {
                Connection gone = connections.remove(ctx.sessionId());
                if (gone != null && connections.values().stream().noneMatch(c -> c.userId == gone.userId)) {
                    presence(gone.userId, "user.offline");
                }
            });
            ws.onError(ctx -> connections.remove(ctx.sessionId()));
        });
    }

    /** Ids of the users with a socket open now. */
    Set<Long> onlineUserIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (Connection c : connections.values()) ids.add(c.userId);
        return ids;
    }

    private void onFrame(Connection connection, String frame) {
        if (connection == null || frame.isEmpty()) return;
        switch (frame.charAt(0)) {
            case '2' -> connection.send("3" + frame.substring(1));
            case '1' -> connection.ws.closeSession();
            case '4' -> onPacket(connection, frame.substring(1));
            default -> { }
        }
    }

    /** A Socket.IO packet: type, optional ack id, JSON data (default namespace only). */
    private void onPacket(Connection connection, String packet) {
        if (packet.isEmpty() || packet.charAt(0) != '2') return; // only events are answered
        int i = 1;
        if (packet.startsWith("/", i)) {
            int comma = packet.indexOf(',', i);
            i = comma < 0 ? packet.length() : comma + 1;
        }
        int start = i;
        while (i < packet.length() && Character.isDigit(packet.charAt(i))) i++;
        String ackId = packet.substring(start, i);
        JsonArray data;
        try {
            data = JsonParser.parseString(packet.substring(i)).getAsJsonArray();
        } catch (RuntimeException e) {
            return;
        }
        if (data.isEmpty()) return;
        JsonElement result = onEvent(connection, data.get(0).getAsString(), data);
        if (!ackId.isEmpty()) {
            JsonArray args = new JsonArray();
            args.add(result);
            connection.send("43" + ackId + Store.GSON.toJson(args));
        }
    }

    private JsonElement onEvent(Connection connection, String name, JsonArray data) {
        switch (name) {
            case "device_subscription" -> {
                // (path of the device's room, device id, is reconnect)
                String deviceId = data.size() > 2 ? data.get(2).getAsString() : UUID.randomUUID().toString();
                connection.deviceId = deviceId;
                if (data.size() > 1) connection.rooms.add(data.get(1).getAsString());
                List<JsonObject> missed = new ArrayList<>();
                synchronized (this) {
                    List<JsonObject> log = history.computeIfAbsent(connection.userId, k -> new ArrayList<>());
                    Device device = devices.get(deviceId);
                    if (device == null || device.userId != connection.userId) {
                        devices.put(deviceId, new Device(connection.userId, log.size()));
                    } else {
                        for (JsonObject event : log.subList(Math.min(device.since, log.size()), log.size())) {
                            if (!device.received.contains(Store.str(event, "id"))) missed.add(event);
                        }
                    }
                }
                connection.send(frame("device_history", Store.array(missed)));
                return TRUE;
            }
            case "subscribe" -> {
                if (data.size() > 1) connection.rooms.add(data.get(1).getAsString());
                return TRUE;
            }
            case "unsubscribe" -> {
                if (data.size() > 1) connection.rooms.remove(data.get(1).getAsString());
                return TRUE;
            }
            case "device_receipt" -> {
                // (path, device id, [event ids])
                if (data.size() > 3 && data.get(3).isJsonArray()) {
                    synchronized (this) {
                        Device device = devices.get(data.get(2).getAsString());
                        if (device != null) {
                            for (JsonElement id : data.get(3).getAsJsonArray()) device.received.add(id.getAsString());
                        }
                    }
                }
                return TRUE;
            }
            case "typing" -> {
                if (data.size() > 1) typing(connection, data.get(1));
                return TRUE;
            }
            default -> {
                return JsonNull.INSTANCE;
            }
        }
    }

    /** The app's UserTypingEvent {roomName, user, user_name} goes to the others in that chat room. */
    private void typing(Connection from, JsonElement payload) {
        JsonObject in = payload.isJsonObject() ? payload.getAsJsonObject()
            : JsonParser.parseString(payload.getAsString()).getAsJsonObject();
        String room = Store.str(in, "roomName");
        if (room == null) room = Store.str(in, "room_name");
        JsonObject event = new JsonObject();
        event.addProperty("id", UUID.randomUUID().toString());
        event.addProperty("key", "typing");
        event.addProperty("user", from.userId);
        String userName = Store.str(in, "user_name");
        if (userName == null) userName = Store.str(in, "userName");
        event.addProperty("user_name", userName == null ? "" : userName);
        String frame = frame("updatechat", event);
        for (Connection c : connections.values()) {
            if (c != from && c.userId != from.userId && room != null && c.rooms.contains(room)) c.send(frame);
        }
    }

    private void presence(long userId, String key) {
        JsonObject event = new JsonObject();
        event.addProperty("id", UUID.randomUUID().toString());
        event.addProperty("key", key);
        event.addProperty("user_id", userId);
        String frame = frame("activity", event);
        for (Connection c : connections.values()) {
            if (c.userId != userId) c.send(frame);
        }
    }

    private static String frame(String name, JsonElement argument) {
        JsonArray array = new JsonArray();
        array.add(name);
        array.add(argument);
        return "42" + Store.GSON.toJson(array);
    }

    /**
     * Sends an event with this key to each of the users (its body built per user, since chats differ by
     * who looks at them). A socket subscribed to the chat's room gets it as "updatechat", any other as
     * "activity". Every event is kept for the user's devices until they confirm it (device_history).
     */
    void emit(Collection<Long> userIds, String key, JsonObject chat, Function<Long, JsonObject> body) {
        String room = chat == null ? null : "/chat/" + Store.num(chat, "id", -1) + Store.str(chat, "token");
        for (Long userId : new LinkedHashSet<>(userIds)) {
            JsonObject event = body.apply(userId);
            if (event == null) continue;
            event.addProperty("id", UUID.randomUUID().toString());
            event.addProperty("key", key);
            synchronized (this) {
                List<JsonObject> log = history.computeIfAbsent(userId, k -> new ArrayList<>());
                log.add(event);
                if (log.size() > 500) {
                    log.subList(0, 100).clear();
                    for (Device device : devices.values()) {
                        if (device.userId == userId) device.since = Math.max(0, device.since - 100);
                    }
                }
            }
            for (Connection c : connections.values()) {
                if (c.userId != userId) continue;
                boolean inRoom = room != null && c.rooms.contains(room);
                c.send(frame(inRoom ? "updatechat" : "activity", event));
            }
        }
    }
}

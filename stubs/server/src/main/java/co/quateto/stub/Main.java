/*
 * The server stand-in: a small working replacement of the app's own back end, which cannot be had
 * here. It serves the REST API under /api/v3/ and Socket.IO at /socket.io on one port of 127.0.0.1,
 * keeps its data in memory (seeded from seed.json) and tells connected sockets about every change.
 */
package co.quateto.stub;

import io.javalin.Javalin;

import java.time.Duration;

/** Starts the stand-in: {@code java -jar server.jar [port]} (default 8080). */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Store store = Store.load(Main.class.getResourceAsStream("/seed.json"));
        Auth auth = new Auth(store);
        SocketIo socket = new SocketIo(auth);
        Api api = new Api(store, auth, socket);
        Javalin app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.router.ignoreTrailingSlashes = true;
            config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofMinutes(5)));
        });
        api.register(app);
        BillingRoutes.register(api, app);
        socket.register(app);
        app.start("127.0.0.1", port);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + port + " (REST /api/v3/, Socket.IO /socket.io)");
    }
}

// A small working replacement of the VPN API server, with a plain stand-in of the VPN endpoint,
// for runs on this machine. JDK only:
//   java stubs/ApiServer.java LIST_FILE PORT [VPN_PORT]
// GET /api/vpn/server?key=K answers with the JSON list read from LIST_FILE at each request, and
// with 403 and an empty body when the key is missing or empty. With VPN_PORT it also listens on
// 127.0.0.1:VPN_PORT and holds each TCP connection open until the client closes it.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ApiServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/vpn/server", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean keyGiven = false;
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                keyGiven |= parameter.startsWith("key=") && parameter.length() > 4;
            }
            byte[] body = keyGiven ? Files.readAllBytes(Paths.get(args[0])) : new byte[0];
            exchange.sendResponseHeaders(keyGiven ? 200 : 403, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("API server on http://127.0.0.1:" + args[1] + "/");
        if (args.length < 3) {
            return;
        }
        ServerSocket endpoint = new ServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("VPN endpoint on 127.0.0.1:" + args[2]);
        while (true) {
            Socket client = endpoint.accept();
            new Thread(() -> {
                try (client; InputStream in = client.getInputStream()) {
                    while (in.read() != -1) {
                        // held open until the client closes it
                    }
                } catch (IOException ignored) {
                }
            }).start();
        }
    }
}

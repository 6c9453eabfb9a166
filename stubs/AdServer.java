// Stand-in for the banner ad server, an outside service: answers the advert JSON under /api/Advert/ and serves
// the banner image (stubs/banner.png) that its img_url names, on the host that the request named.
// Run from the project's root: java stubs/AdServer.java PORT SHOW_ADVERT CLICK_URL
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class AdServer {
    public static void main(String[] args) throws IOException {
        byte[] image = Files.readAllBytes(Path.of("stubs", "banner.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/Advert/", exchange -> {
            String json = String.format("{\"show_advert\": %b, \"img_url\": \"http://%s/banner.png\", \"click_url\": \"%s\"}",
                    Boolean.parseBoolean(args[1]), exchange.getRequestHeaders().getFirst("Host"), args[2]);
            send(exchange, "application/json", json.getBytes());
        });
        server.createContext("/banner.png", exchange -> send(exchange, "image/png", image));
        server.start();
        System.out.println("Ad server on 127.0.0.1:" + args[0]);
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

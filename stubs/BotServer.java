// Stand-in for the bot server (outside code): serves POST /bot/api/sendGroup only, printing
// each message and answering 200. Run: java stubs/BotServer.java (port 9600)

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class BotServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9600), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().equals("/bot/api/sendGroup");
            if (found) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            }
            exchange.sendResponseHeaders(found ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
    }
}

/*
 * Stand-in for the library's badge API server (see README), which can't be had here: a small HTTP server on
 * this machine, at the port and path of badge_count_api_url. It holds each user's notices by access token and
 * answers GET with the user's unread count.
 * Run: java libserver.BadgeApiServer [token=unreadCount ...]
 */
package libserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BadgeApiServer {

  public static final int PORT = 8089;
  public static final String PATH = "/api/my-notices/badge";

  private final Map<String, List<Boolean>> noticesReadByToken = new ConcurrentHashMap<>();
  private HttpServer server;

  /** Registers a user; a token never added is refused. */
  public void addUser(String token) {
    noticesReadByToken.putIfAbsent(token, new ArrayList<>());
  }

  public synchronized void addNotice(String token, boolean read) {
    addUser(token);
    noticesReadByToken.get(token).add(read);
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.createContext(PATH, this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    List<Boolean> notices = auth == null || !auth.startsWith("Bearer ") ? null : noticesReadByToken.get(auth.substring(7));
    int status = 200;
    String body;
    if (!"GET".equals(exchange.getRequestMethod()) || notices == null) {
      status = 401;
      body = "{\"success\":false}";
    } else {
      long unread = notices.stream().filter(read -> !read).count();
      body = unread == 0
          ? "{\"success\":true,\"code\":\"success.noRecord\"}"
          : "{\"success\":true,\"code\":\"success\",\"data\":{\"totalCount\":" + unread + "}}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    BadgeApiServer server = new BadgeApiServer();
    for (String arg : args) {
      String[] user = arg.split("=");
      server.addUser(user[0]);
      for (int i = 0; i < Integer.parseInt(user[1]); i++) {
        server.addNotice(user[0], false);
      }
    }
    server.start();
    System.out.println("Badge API server on http://localhost:" + PORT + PATH);
  }
}

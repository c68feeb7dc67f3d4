// Stand-in for the delivery site, which can't be had here: a small HTTP server written for this
// project. It serves the driver login page (a PIN field "code" and a one-time "_csrf" token), logs a
// driver in with the right PIN and token by a session cookie, lists the orders it holds on the driver
// page, and takes new orders while it runs: POST /orders with id, customer, phone, address, amount
// and status (default "جديد").
// Alone: java stubs/site/DeliverySite.java [port] [pin]
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeliverySite {
    public record Order(String id, String customer, String phone, String address, String amount, String status) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String pin;
    private final HttpServer server;
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Login forms posted, and driver pages served to a logged-in driver. */
    public final AtomicInteger logins = new AtomicInteger(), driverPages = new AtomicInteger();

    public DeliverySite(int port, String pin) throws IOException {
        this.pin = pin;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addOrder(Order order) {
        orders.add(order);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> form = post ? decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        String route = decode(exchange.getRequestURI().getRawQuery()).getOrDefault("_url", "");
        String path = exchange.getRequestURI().getPath();
        if (post && path.equals("/orders") && !form.getOrDefault("id", "").isBlank()) {
            addOrder(new Order(form.get("id"), form.getOrDefault("customer", ""), form.getOrDefault("phone", ""),
                form.getOrDefault("address", ""), form.getOrDefault("amount", ""), form.getOrDefault("status", "جديد")));
            send(exchange, 201, "added " + form.get("id") + "\n", null);
        } else if (!path.equals("/index.php")) {
            send(exchange, 404, "not found\n", null);
        } else if (post && route.equals("/driver/login")) {
            logins.incrementAndGet();
            if (pin.equals(form.get("code")) && tokens.remove(form.getOrDefault("_csrf", ""))) {
                String session = token();
                sessions.add(session);
                send(exchange, 200, driverPage(), "sid=" + session + "; Path=/; HttpOnly");
            } else {
                send(exchange, 200, loginPage(), null);
            }
        } else if (route.equals("/driver")) {
            send(exchange, 200, loggedIn(exchange) ? driverPage() : loginPage(), null);
        } else {
            send(exchange, 404, "not found\n", null);
        }
    }

    private boolean loggedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sid") && sessions.contains(pair[1])) return true;
            }
        }
        return false;
    }

    private String loginPage() {
        String token = token();
        tokens.add(token);
        return page("دخول السائق", "<form method=\"post\" action=\"index.php?_url=/driver/login\">\n"
            + "<input type=\"hidden\" name=\"_csrf\" value=\"" + token + "\">\n"
            + "<input type=\"password\" name=\"code\" inputmode=\"numeric\">\n"
            + "<button type=\"submit\">دخول</button>\n</form>\n");
    }

    private String driverPage() {
        driverPages.incrementAndGet();
        StringBuilder body = new StringBuilder();
        for (Order order : orders) {
            body.append("<div class=\"order\">\n<b class=\"order-id\">").append(escape(order.id())).append("</b>\n")
                .append("<p>الزبون: <span class=\"customer\">").append(escape(order.customer())).append("</span></p>\n")
                .append("<p>الهاتف: <span class=\"phone\">").append(escape(order.phone())).append("</span></p>\n")
                .append("<p>العنوان: <span class=\"address\">").append(escape(order.address())).append("</span></p>\n")
                .append("<p>المبلغ: <span class=\"amount\">").append(escape(order.amount())).append("</span></p>\n")
                .append("<p>الحالة: <span class=\"status\">").append(escape(order.status())).append("</span></p>\n</div>\n");
        }
        return page("طلبات السائق", body.toString());
    }

    private static String page(String heading, String body) {
        return "<!doctype html>\n<html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + heading
            + "</title></head>\n<body>\n<h1>" + heading + "</h1>\n" + body + "</body></html>\n";
    }

    private static void send(HttpExchange exchange, int status, String body, String cookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<!doctype") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public static void main(String[] args) throws IOException {
        String pin = args.length > 1 ? args[1] : String.valueOf(1000 + RANDOM.nextInt(9000));
        DeliverySite site = new DeliverySite(args.length > 0 ? Integer.parseInt(args[0]) : 8080, pin);
        System.out.println("delivery site stand-in at " + site.url() + "/index.php?_url=/driver, driver PIN " + pin);
        System.out.println("add an order: curl -d id=R123456 -d customer=... -d phone=... -d address=... -d amount=... " + site.url() + "/orders");
    }
}

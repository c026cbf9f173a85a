// Stand-in for the merchant server at http://merchantapps.example, which can't be had here.
// Run: java stubs/server/merchant/MerchantServer.java PORT FILE, where FILE maps each type to its
// transactions (history.json beside this file is a sample); the app reaches it through the JVM
// proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT, and it serves a request by its path.
package merchant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerchantServer {

    /** One line per request served: the path, the values, the answer. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // type + " " + mobile_no -> reg_id
    private final Path history;
    private final HttpServer server;

    public MerchantServer(int port, Path history) throws IOException {
        this.history = history;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new MerchantServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Merchant server stand-in on 127.0.0.1:" + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String answer = answer(path, query);
        String line = path + " " + query + " -> " + answer.replaceAll("\\s+", " ");
        log.add(line);
        System.out.println(line);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> query) throws IOException {
        String type = query.getOrDefault("type", "");
        String mobile = query.getOrDefault("mobile_no", "");
        switch (path) {
            case "/merchant_get_device.php":
                String token = query.getOrDefault("reg_id", "");
                if (query.getOrDefault("device_id", "").isEmpty() || token.isEmpty() || mobile.isEmpty()) {
                    return "False";
                }
                tokens.put(type + " " + mobile, token);
                return "True";
            case "/merchant_login.php":
                return tokens.containsKey(type + " " + mobile) ? "True" : "False";
            case "/merchant_get_history.php":
                // the file's arrays hold flat objects, so the type's array ends at its first ']'
                Matcher transactions = Pattern.compile("\"" + Pattern.quote(type) + "\"\\s*:\\s*(\\[\\s*\\{[^\\]]*\\])")
                        .matcher(Files.readString(history));
                return transactions.find() ? transactions.group(1) : "False";
            default:
                return "False";
        }
    }
}

// The stub server: stands in for the Setcoins backend and the outside web services (Coinbase spot
// price, CoinDesk close prices, Google's URL shortener, the S3 image bucket), none of which can be
// reached here. Serves HTTPS on 127.0.0.1:443; every answer follows from seed.json and the calls
// made before. Usage: StubServer <keystore.p12> <seed.json> [<log file>] (schema.graphqls sits beside
// the seed). Requests and mails are logged to the log file, else to standard output.
package com.obdanex.setcoins.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.obdanex.setcoins.stubserver.Backend.check;
import static com.obdanex.setcoins.stubserver.Backend.map;

@SuppressWarnings("unchecked")
public class StubServer {
    private static final String PASSWORD = "setcoins";
    // Whole numbers are read as Integer, others as Double; maps keep their key order.
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(in -> {
                String number = in.nextString();
                return number.matches("-?\\d+") ? (Number) Integer.valueOf(number) : (Number) Double.valueOf(number);
            }).create();

    private final Backend backend;
    // URL shortener: long URL -> code and back
    private final Map<String, String> shortCodes = new HashMap<>();
    private final Map<String, String> longUrls = new HashMap<>();

    private StubServer(Backend backend) {
        this.backend = backend;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 2) {
            System.setOut(new PrintStream(new FileOutputStream(args[2]), true));
        }
        Path seedFile = Path.of(args[1]);
        Map<String, Object> seed = GSON.fromJson(Files.readString(seedFile), Map.class);
        StubServer stub = new StubServer(new Backend(seed, Files.readString(seedFile.resolveSibling("schema.graphqls"))));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub server listening on https://127.0.0.1:443");
    }

    /** A request as read off the exchange; params hold the URL's query and a form body. */
    private static class Request {
        HttpExchange x;
        String host, path;
        boolean get, post;
        byte[] body;
        Map<String, String> params = new HashMap<>();
    }

    private void handle(HttpExchange x) throws IOException {
        Request r = new Request();
        r.x = x;
        r.host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        r.path = x.getRequestURI().getPath();
        r.get = x.getRequestMethod().equals("GET");
        r.post = x.getRequestMethod().equals("POST");
        r.body = x.getRequestBody().readAllBytes();
        addParams(r.params, x.getRequestURI().getRawQuery());
        if (String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            addParams(r.params, new String(r.body, StandardCharsets.UTF_8));
        }
        try {
            synchronized (backend) {
                route(r);
            }
        } catch (Backend.Refusal e) {
            // Every host gets the same {"error": text} body, whichever service it stands for;
            // Google's APIs wrap an error in an object with a code and a message, Coinbase answers
            // with an errors list, and S3 answers in XML.
            send(r, e.status, map("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(r, 500, map("error", String.valueOf(e)));
        }
    }

    private static void addParams(Map<String, String> params, String raw) {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
    }

    private void route(Request r) throws IOException {
        String image = r.path.substring(1);
        if (r.host.equals("api.referral-graph.example") && r.path.startsWith("/v/11/")) {
            api(r, r.path.substring("/v/11/".length()));
        } else if (r.host.equals("api.coinbase.com") && r.get && r.path.equals("/v2/prices/spot")) {
            // Any currency parameter is ignored and the answer is always in USD, while Coinbase
            // prices BTC in the currency asked for; the amount is passed on as the seed holds it.
            send(r, 200, map("data", map("base", "BTC", "currency", "USD", "amount", backend.seed.get("spot_price"))));
        } else if (r.host.equals("api.coindesk.com") && r.get && r.path.equals("/v1/bpi/historical/close.json")) {
            // the seed's daily closes, oldest first, "updated" just after the last one
            Map<String, Object> bpi = (Map<String, Object>) backend.seed.get("close_prices");
            LocalDate last = LocalDate.parse(new ArrayList<>(bpi.keySet()).get(bpi.size() - 1));
            String updated = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(last.plusDays(1)) + " 00:03:00 UTC";
            // The start, end and currency parameters are ignored, so the seed's whole series is
            // always sent, while CoinDesk answered with the range and currency asked for.
            send(r, 200, map("bpi", bpi, "disclaimer", "Stub server data from seed.json, not real prices.",
                    "time", map("updated", updated)));
        } else if (r.host.equals("www.googleapis.com") && r.post && r.path.equals("/urlshortener/v1/url")) {
            shorten(r);
        } else if (r.host.equals("www.googleapis.com") && r.get && r.path.startsWith("/s/")) {
            String longUrl = longUrls.get(r.path.substring("/s/".length()));
            check(longUrl != null, 404, "Not found");
            r.x.getResponseHeaders().set("Location", longUrl);
            send(r, 301, null, new byte[0]);
        } else if (r.host.equals("setcoins-images.s3.amazonaws.com") && r.get && backend.venues.stream().anyMatch(v ->
                List.of(v.get("image"), "small_" + v.get("image"), "large_" + v.get("image")).contains(image))) {
            // Each listed name gets a freshly drawn one-colour PNG rather than a stored object,
            // and any other name falls through to the JSON 404 below, where S3 answers with an XML
            // error.
            send(r, 200, "image/png", placeholderPng(image));
        } else {
            check(false, 404, "Not found");
        }
    }

    // The backend API; every route but the mail's confirm link needs the API key.
    private void api(Request r, String route) throws IOException {
        if (r.get && route.equals("setcoinsuser/confirm")) {
            String key = r.params.get("key");
            Map<String, Object> user = backend.users.stream()
                    .filter(u -> !"".equals(key) && u.get("pending_key").equals(key)).findFirst().orElse(null);
            check(user != null, 404, "Unknown confirmation link");
            user.put("pending_key", "");
            send(r, 200, "text/plain; charset=utf-8", bytes("Thanks, " + user.get("email") + " is confirmed."));
            return;
        }
        check(backend.seed.get("api_key").equals(r.params.get("setmine_api_key")), 403, "Invalid API key");
        String email = r.params.get("email"), password = r.params.get("password"), query = r.params.get("query");
        if ((r.get || r.post) && route.equals("graph")) {
            check(query != null, 400, "No query given");
            send(r, 200, backend.execute(query, backend.sessions.get(sessionCookie(r))));
        } else if (r.post && (route.equals("setcoinsuser/login") || route.equals("setcoinsuser/signup"))) {
            check(email != null && !email.isEmpty() && password != null && !password.isEmpty(), 400,
                    "Enter your email and password");
            Map<String, Object> user;
            if (route.endsWith("signup")) {
                user = backend.signup(email, password, r.params.get("referral"));
            } else {
                user = backend.userByEmail(email);
                check(user != null && password.equals(user.get("password")), 401, "Incorrect email or password");
            }
            String session = Backend.token(16);
            backend.sessions.put(session, user);
            r.x.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(r, 200, map("id", user.get("id"), "email", user.get("email"), "pending_key", user.get("pending_key")));
        } else if (r.get && route.equals("setcoinsuser/logout")) {
            backend.sessions.remove(sessionCookie(r));
            r.x.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
            send(r, 200, map("status", "logged out"));
        } else {
            check(false, 404, "Not found");
        }
    }

    private static String sessionCookie(Request r) {
        for (String header : r.x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("session=")) {
                    return cookie.trim().substring("session=".length());
                }
            }
        }
        return null;
    }

    // The same long URL always gets the same short id.
    private void shorten(Request r) throws IOException {
        Object body;
        try {
            body = GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), Object.class);
        } catch (RuntimeException e) {
            body = null;
        }
        Object longUrl = body instanceof Map ? ((Map<String, Object>) body).get("longUrl") : null;
        check(longUrl instanceof String, 400, "Required longUrl");
        String code = shortCodes.computeIfAbsent((String) longUrl, url -> Backend.token(4));
        longUrls.put(code, (String) longUrl);
        send(r, 200, map("kind", "urlshortener#url", "id", "https://www.googleapis.com/s/" + code, "longUrl", longUrl));
    }

    // 64x64 in one colour taken from the name.
    private static byte[] placeholderPng(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), name.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(Request r, int status, Object json) throws IOException {
        send(r, status, "application/json; charset=utf-8", bytes(GSON.toJson(json)));
    }

    private static void send(Request r, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            r.x.getResponseHeaders().set("Content-Type", type);
        }
        r.x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            r.x.getResponseBody().write(body);
        }
        r.x.close();
        System.out.println(r.x.getRequestMethod() + " https://" + r.host + r.x.getRequestURI() + " "
                + r.x.getProtocol() + " -> " + status);
    }
}

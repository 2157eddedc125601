// Stand-in for the Swarm Hive message store: serves only the calls that ydocSwarmCollector makes,
// over HTTPS on 127.0.0.1 with the self-signed certificate for localhost in stubs/hive.p12.
// Start: java stubs/HiveStub.java <port> <user> <password> <messages-file>
// The messages file holds one message a line: <deviceId> <deviceName or -> <hiveRxTime> <data in hex>;
// the line's number is its packetId. It is read again at each listing.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HiveStub {
    static final String KEYSTORE = "stubs/hive.p12";
    static final char[] KEYSTORE_PASSWORD = "hivestub".toCharArray();

    final Set<Long> acked = ConcurrentHashMap.newKeySet();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final String user;
    final String password;
    final Path messages;
    final HttpsServer server;

    public static void main(String[] args) throws Exception {
        new HiveStub(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("Hive stand-in on https://localhost:" + args[0] + "/hive");
    }

    HiveStub(int port, String user, String password, Path messages) throws Exception {
        this.user = user;
        this.password = password;
        this.messages = messages;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hive", this::handle);
        server.start();
    }

    // Lines of the messages file, split in their four fields; index + 1 is the packetId
    List<String[]> readMessages() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(messages)) {
            list.add(line.trim().split("\\s+", 4));
        }
        return list;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/hive".length());
        String query = ex.getRequestURI().getQuery();
        String[] parts = path.split("/");
        StringBuilder body = new StringBuilder();
        int status = 200;

        if (path.equals("/login") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = field.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/hive");
                body.append("{}");
            } else {
                status = 401;
            }
        } else if (!sessions.contains(sessionOf(ex))) {
            status = 401;
        } else if (path.equals("/api/v1/devices") && query != null && query.startsWith("deviceid=")) {
            String deviceId = query.substring("deviceid=".length());
            body.append("[");
            for (String[] m : readMessages()) {
                if (m.length == 4 && m[0].equals(deviceId) && !m[1].equals("-")) {
                    body.append(String.format("{\"deviceId\":%s,\"deviceName\":\"%s\"}", m[0], m[1]));
                    break;
                }
            }
            body.append("]");
        } else if (parts.length == 7 && path.startsWith("/api/v1/messages/") && parts[5].equals("rxack")) {
            acked.add(Long.parseLong(parts[6]));
            body.append("{\"status\":\"OK\"}");
        } else if (parts.length == 5 && path.startsWith("/api/v1/messages/")) {
            int count = (query != null && query.startsWith("count=")) ? Integer.parseInt(query.substring(6)) : Integer.MAX_VALUE;
            List<String[]> list = readMessages();
            body.append("[");
            for (int i = 0; i < list.size() && count > 0; i++) {
                String[] m = list.get(i);
                if (m.length == 4 && !acked.contains((long) i + 1)) {
                    body.append(body.length() > 1 ? "," : "").append(String.format(
                            "{\"packetId\":%d,\"deviceId\":%s,\"hiveRxTime\":\"%s\",\"data\":\"%s\"}",
                            i + 1, m[0], m[2], Base64.getEncoder().encodeToString(HexFormat.of().parseHex(m[3]))));
                    count--;
                }
            }
            body.append("]");
        } else {
            status = 404;
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String sessionOf(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    return cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return "";
    }
}

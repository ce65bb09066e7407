/*
 * Stand-in for the servers the app talks to, which can't be had here: the discovery endpoint, the
 * main tunnel endpoint (country list, sign-in, logout) and the tunnel server, on UDP and on TCP.
 * It listens on loopback only and computes every answer from the request and its data file
 * (stubs/standin-data.txt). The app's fixed discovery URL reaches it through Java's proxy
 * setting (http.proxyHost / http.proxyPort pointing at its HTTP port); discovery then names its
 * HTTPS port, whose certificate (target/standin-tls.p12, made by the build) the app's JVM trusts
 * through javax.net.ssl.trustStore.
 *
 * Usage: java -cp target/test-classes standin.StandInServer DATA_FILE [HTTP_PORT [TUNNEL_PORT [HTTPS_PORT]]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String PATH = "/vpn";
    static final int PACKET_CONN = 0;
    static final int PACKET_PING = 1;
    static final int PACKET_COMPRESSED = 5;
    static final int PACKET_DATA = 6;
    static final Path KEY_STORE = Paths.get("target/standin-tls.p12");
    static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    record Country(String id, String name, String code, String servers) {
    }

    record Account(String user, String pass, String pin, String uuid, LocalDate expiry, int protocol,
                   String serverId, String httpHost, boolean compress) {
    }

    final List<Country> countries = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    String vpnParameters = "";
    /** The account of the latest good sign-in: the tunnel serves its session. */
    volatile Account session;
    /** Form fields of every sign-in and logout request, in order. */
    public final List<Map<String, String>> signIns = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> logouts = Collections.synchronizedList(new ArrayList<>());
    /** The type of every DATA or COMPRESSED frame sent back, in order. */
    public final List<Integer> echoed = Collections.synchronizedList(new ArrayList<>());
    /** How long a sign-in answer takes; set by a test only. */
    public volatile long signInDelayMillis;
    private final AtomicInteger connectionIds = new AtomicInteger(1000);
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private HttpServer http;
    private HttpsServer https;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public StandInServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "country":
                    countries.add(new Country(f[1], f[2].replace('_', ' '), f[3], f[4]));
                    break;
                case "account":
                    accounts.add(new Account(f[1], f[2], f[3], f[4], LocalDate.parse(f[5]), Integer.parseInt(f[6]),
                            f[7], f[8], f[9].equals("1")));
                    break;
                case "params":
                    vpnParameters = line.trim().substring("params".length()).trim();
                    break;
                default:
                    break;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Paths.get(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 18085, args.length > 3 ? Integer.parseInt(args[3]) : 18087,
                args.length > 2 ? Integer.parseInt(args[2]) : 18086);
        log("listening: HTTP on 127.0.0.1:" + server.httpPort() + ", HTTPS on 127.0.0.1:" + server.httpsPort()
                + ", tunnel on UDP and TCP 127.0.0.1:" + server.tunnelPort());
    }

    /** Port 0 takes a free port; the tunnel's UDP and TCP sockets share one port number. */
    public void start(int httpPort, int httpsPort, int tunnelPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handleHttp);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        udp = new DatagramSocket(new InetSocketAddress(loopback, tunnelPort));
        tcp = new ServerSocket(udp.getLocalPort(), 50, loopback);
        thread("udp", this::serveUdp);
        thread("tcp", this::acceptTcp);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The server side of TLS with the build's key and certificate. */
    public static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int tunnelPort() {
        return udp.getLocalPort();
    }

    static void log(String text) {
        System.out.println("[stand-in] " + text);
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "stand-in " + name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- HTTP and HTTPS: discovery, country list, sign-in, logout

    private void handleHttp(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST")) {
            fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        int code = 200;
        String body;
        if (path.equals(PATH)) {
            if (fields.containsKey("country_list")) {
                body = countryList();
            } else if ("1".equals(fields.get("logout"))) {
                body = logout(fields);
            } else {
                body = signIn(fields);
            }
        } else if (method.equals("GET") && fields.containsKey("app")) {
            body = "{\"ip\":\"127.0.0.1\",\"port\":" + httpsPort() + ",\"path\":\"" + PATH + "\"}";
        } else {
            code = 404;
            body = "not found";
        }
        log(method + " " + exchange.getRequestURI() + " -> " + code + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String countryList() {
        List<String> entries = new ArrayList<>();
        for (Country c : countries) {
            entries.add("{\"id\":" + quote(c.id()) + ",\"country\":" + quote(c.name()) + ",\"country_code\":"
                    + quote(c.code()) + ",\"server_number\":" + quote(c.servers()) + "}");
        }
        return "{\"country_list\":[" + String.join(",", entries) + "]}";
    }

    private Country country(String id) {
        for (Country c : countries) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** A pin signs in alone; without one, user and password must match. */
    private Account account(Map<String, String> fields) {
        String pin = fields.getOrDefault("pin", "");
        for (Account a : accounts) {
            boolean match = pin.isEmpty()
                    ? a.user().equals(fields.get("user")) && a.pass().equals(fields.get("pass"))
                    : a.pin().equals(pin);
            if (match) {
                return a;
            }
        }
        return null;
    }

    private String signIn(Map<String, String> fields) {
        signIns.add(fields);
        try {
            Thread.sleep(signInDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Account a = account(fields);
        if (a == null) {
            return "{\"status\":3,\"message\":\"wrong user, password or pin\"}";
        }
        if (!a.uuid().equals("-") && !a.uuid().equals(fields.get("uuid"))) {
            return "{\"status\":4,\"message\":\"account bound to another device\"}";
        }
        if (a.expiry().isBefore(LocalDate.now())) {
            return "{\"status\":2,\"message\":\"expired\"}";
        }
        Country c = country(fields.getOrDefault("server_id", fields.get("record")));
        if (c == null) {
            c = country(a.serverId());
        }
        session = a;
        return "{\"status\":1,\"expiry_date\":" + quote(a.expiry().toString()) + ",\"tunnel_ip\":\"127.0.0.1\",\"tunnel_port\":"
                + tunnelPort() + ",\"protocol\":" + a.protocol() + ",\"http_host\":" + quote(a.httpHost())
                + ",\"server_id\":" + quote(c.id()) + ",\"country\":" + quote(c.name()) + ",\"country_code\":"
                + quote(c.code()) + ",\"server_number\":" + quote(c.servers()) + ",\"tunnel_name\":"
                + quote("stand-in " + c.name()) + "}";
    }

    private String logout(Map<String, String> fields) {
        logouts.add(fields);
        return "{\"status\":0,\"message\":\"logged out\"}";
    }

    // ---- tunnel: frames with a 2-byte header (type in the high 4 bits, length in the low 12)

    /** The answer to one frame from the app, or null for none. */
    byte[] answer(byte[] frame, int length, String from) {
        if (length < 2) {
            return null;
        }
        int type = (frame[0] & 0xf0) >> 4;
        int payload = Math.min(((frame[0] & 0x0f) << 8) | (frame[1] & 0xff), length - 2);
        switch (type) {
            case PACKET_CONN: {
                Account a = session;
                String parameters = vpnParameters + (a != null && a.compress() ? " c,0" : "");
                byte[] p = parameters.getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[13 + p.length];
                header(PACKET_CONN, reply.length - 2, reply);
                int id = connectionIds.incrementAndGet();
                reply[2] = (byte) (id >> 24);
                reply[3] = (byte) (id >> 16);
                reply[4] = (byte) (id >> 8);
                reply[5] = (byte) id;
                System.arraycopy(loopback.getAddress(), 0, reply, 6, 4);
                reply[10] = (byte) (tunnelPort() >> 8);
                reply[11] = (byte) tunnelPort();
                reply[12] = (byte) p.length;
                System.arraycopy(p, 0, reply, 13, p.length);
                log(from + " connect -> connection " + id + ", parameters " + parameters);
                return reply;
            }
            case PACKET_PING: {
                byte[] reply = new byte[3];
                header(PACKET_PING, 1, reply);
                reply[2] = 100; // signal strength
                return reply;
            }
            case PACKET_DATA:
            case PACKET_COMPRESSED:
                echoed.add(type);
                log(from + (type == PACKET_DATA ? " data" : " compressed data") + " frame of " + payload + " bytes sent back");
                return Arrays.copyOf(frame, payload + 2);
            default:
                return null;
        }
    }

    private static void header(int type, int length, byte[] frame) {
        frame[0] = (byte) (((type & 0xf) << 4) | ((length >> 8) & 0x0f));
        frame[1] = (byte) length;
    }

    private void serveUdp() {
        byte[] buffer = new byte[4200];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength(), "udp");
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    log("udp: " + e);
                }
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                thread("tcp connection", () -> serveTcp(socket));
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    log("tcp: " + e);
                }
            }
        }
    }

    /** Reads the HTTP request that opens the stream, answers its headers, then frames both ways. */
    private void serveTcp(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                request.write(b);
            }
            String firstLine = request.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
            log("tcp request " + firstLine);
            out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            DataInputStream frames = new DataInputStream(in);
            byte[] frame = new byte[4097];
            while (true) {
                frames.readFully(frame, 0, 2);
                int length = ((frame[0] & 0x0f) << 8) | (frame[1] & 0xff);
                frames.readFully(frame, 2, length);
                byte[] reply = answer(frame, length + 2, "tcp");
                if (reply != null) {
                    out.write(reply);
                }
            }
        } catch (IOException e) {
            log("tcp connection closed: " + e.getMessage());
        }
    }
}

/*
 * Stand-in for the offer-wall SDK's remote service, for local runs and tests only.
 *
 * Serves HTTPS on the loopback interface. Every POST under /cap/ gets status 200 and
 * {"response":{"success":true,"servertime":<now ms>}}; the servertime call also gets
 * maintenance false, a weburl pointing at /web/index.html on this server and a reset interval.
 * GET /web/index.html returns a small page. Anything else is 404. Each request is printed as one
 * line: method, path and the URL-decoded cmd form field when there is one.
 *
 * Run from the repo root:  java stubs/cap-server/CapServer.java PORT [KEYSTORE]
 * The keystore defaults to stubs/cap-server/server.p12 (password changeit); the second argument or
 * -Dcap.keystore overrides it. -Dcap.resetinterval=<ms> overrides the reset interval (86400000).
 * -Dcap.contentencoding=<name> adds that Content-Encoding header to the POST replies.
 * Clients trust it with -Djavax.net.ssl.trustStore=stubs/cap-server/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CapServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>CAP stand-in</title></head>\n"
            + "<body><h1>CAP stand-in</h1><p>Offer wall page served by the local stand-in server.</p></body></html>\n";
    static int port;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/cap-server/CapServer.java PORT [KEYSTORE]");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        String keystore = args.length > 1 ? args[1]
                : System.getProperty("cap.keystore", "stubs/cap-server/server.p12");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CapServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("CapServer listening on https://localhost:" + port + "/");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cmd = formField(body, "cmd");
            System.out.println(method + " " + path + (cmd != null ? " cmd=" + cmd : ""));
            System.out.flush();

            if ("POST".equals(method) && path.startsWith("/cap/")) {
                String extra = "";
                if (path.endsWith("/rpc/client/servertime")) {
                    long reset = Long.getLong("cap.resetinterval", 86400000L);
                    extra = ",\"maintenance\":false,\"weburl\":\"https://" + host(ex) + "/web/index.html\""
                            + ",\"resetinterval\":" + reset;
                }
                String encoding = System.getProperty("cap.contentencoding");
                if (encoding != null) {
                    ex.getResponseHeaders().set("Content-Encoding", encoding);
                }
                send(ex, 200, "application/json; charset=utf-8", "{\"response\":{\"success\":true,\"servertime\":"
                        + System.currentTimeMillis() + extra + "}}");
            } else if ("GET".equals(method) && path.equals("/web/index.html")) {
                send(ex, 200, "text/html; charset=utf-8", PAGE);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            }
        }
    }

    // The Host header as sent, if it looks like a plain host[:port]; otherwise localhost:PORT.
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return (h != null && h.matches("[A-Za-z0-9.:\\[\\]-]+")) ? h : "localhost:" + port;
    }

    static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the licence server, the API Gateway endpoint that the library POSTs to. It always
 * refuses: every POST gets 403 with a short JSON message. It serves HTTPS with the key store given
 * on the command line and prints one line per request: method, path, signed or not.
 *
 * Run: java LicenceServerStandIn.java PORT KEYSTORE.p12 PASSWORD
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServerStandIn {
    private static final byte[] REFUSAL = "{\"message\":\"Forbidden\"}".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", LicenceServerStandIn::refuse);
        server.start();
        System.out.println("licence server stand-in: https://localhost:" + args[0]);
    }

    private static void refuse(HttpExchange exchange) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        boolean signed = exchange.getRequestHeaders().containsKey("Authorization");
        System.out.println("licence server stand-in: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath() + (signed ? " signed" : " unsigned"));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, REFUSAL.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(REFUSAL);
        }
    }
}

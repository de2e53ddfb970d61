/*
 * Stand-in for Cognito Identity, a sign-in service that is not rebuilt here. It speaks AWS JSON 1.1
 * for AWSCognitoIdentityService.GetCredentialsForIdentity only: a request without an IdentityId or
 * without a Logins token gets 400 NotAuthorizedException; any other gets the IdentityId back with
 * fresh random credentials that expire in an hour.
 *
 * Run: java CognitoStandIn.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CognitoStandIn {
    private static final String TARGET = "AWSCognitoIdentityService.GetCredentialsForIdentity";
    private static final Pattern IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern LOGIN_TOKEN = Pattern.compile("\"Logins\"\\s*:\\s*\\{[^}]*\"[^\"]+\"\\s*:\\s*\"[^\"]+\"");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", CognitoStandIn::handle);
        server.start();
        System.out.println("cognito stand-in: http://localhost:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher identityId = IDENTITY_ID.matcher(body);
        if (!TARGET.equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            respond(exchange, 400, error("UnknownOperationException", "Only GetCredentialsForIdentity is served."));
        } else if (!identityId.find() || !LOGIN_TOKEN.matcher(body).find()) {
            respond(exchange, 400, error("NotAuthorizedException", "An identity and a login token are required."));
        } else {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            respond(exchange, 200, "{\"IdentityId\":\"" + identityId.group(1) + "\",\"Credentials\":{"
                    + "\"AccessKeyId\":\"ASIA" + random(16).toUpperCase() + "\","
                    + "\"SecretKey\":\"" + random(40) + "\","
                    + "\"SessionToken\":\"" + random(64) + "\","
                    + "\"Expiration\":" + expiration + "}}");
        }
    }

    private static String error(String type, String message) {
        return "{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}";
    }

    private static String random(int length) {
        StringBuilder value = new StringBuilder();
        while (value.length() < length) {
            value.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return value.substring(0, length);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

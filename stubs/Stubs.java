/*
 * Stand-ins for the two servers that the listener talks to and that cannot be had here: the
 * mobile operator's SMS API (http://localhost:8080/sms/send, the shipped sms.mno-api setting) and
 * the offline reschedule service (http://localhost/vas_services/mq/reschedule_mq.php, port 80).
 * Run from the project root, as root for port 80: java stubs/Stubs.java TOKEN
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Stubs {

    public static void main(String[] args) throws IOException {
        String token = args[0];

        HttpServer api = HttpServer.create(new InetSocketAddress(8080), 0);
        api.createContext("/sms/send", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, failure("only POST is accepted", 405, "E405"));
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("X-Authorization"))) {
                reply(ex, failure("wrong or missing token", 401, "E401"));
            } else if (!body.startsWith("{") || !body.endsWith("}")) {
                reply(ex, failure("body is not a JSON object", 400, "E400"));
            } else {
                System.out.println("api: sending SMS " + body);
                reply(ex, "{\"status\":\"SUCCESS\",\"message\":\"sent " + body.length() + " characters\",\"statusCode\":200}");
            }
        });
        api.start();

        HttpServer reschedule = HttpServer.create(new InetSocketAddress(80), 0);
        reschedule.createContext("/vas_services/mq/reschedule_mq.php", ex -> {
            String query = ex.getRequestURI().getQuery();
            String id = query != null && query.startsWith("recipient_id=") ? query.substring(13) : "";
            if (id.matches("[0-9]+")) {
                System.out.println("reschedule: recipient " + id + " rescheduled");
                reply(ex, "Success: recipient " + id + " rescheduled");
            } else {
                reply(ex, "Failed: recipient_id '" + id + "' is not a number");
            }
        });
        reschedule.start();
        System.out.println("stubs: SMS API on port 8080, reschedule service on port 80");
    }

    static String failure(String message, int statusCode, String errorCode) {
        return "{\"status\":\"FAILED\",\"message\":\"" + message + "\",\"statusCode\":" + statusCode
                + ",\"errorCode\":\"" + errorCode + "\"}";
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}

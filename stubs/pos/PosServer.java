// Stand-in for the shop's POS server, which can't be had here: it serves the four POSTs that the
// app's ApiClient sends, on 127.0.0.1, and prints each ping and payment that it receives.
// Settings are system properties: pos.port (8080), pos.code (TIENDA01), pos.token (secreto),
// pos.name (Bodega de prueba), pos.version (1.0.11) and pos.url (download URL of that version).
// Start: java -Dpos.port=8080 stubs/pos/PosServer.java
package pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PosServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("pos.port", 8080));
        System.out.println("POS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the port (0 takes a free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/billetera/", PosServer::handle);
        server.start();
        return server;
    }

    private static String setting(String name, String fallback) {
        return System.getProperty("pos." + name, fallback);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        String endpoint = exchange.getRequestURI().getPath().substring("/billetera/".length());
        if (!setting("code", "TIENDA01").equals(form.get("codigo"))
                || !setting("token", "secreto").equals(form.get("token"))) {
            reply(exchange, 401, "{\"status\":false,\"message\":\"Código o token incorrecto.\"}");
        } else if (endpoint.equals("vincular")) {
            reply(exchange, 200, "{\"status\":true,\"data\":{\"nombre\":" + quote(setting("name", "Bodega de prueba")) + "}}");
        } else if (endpoint.equals("ping")) {
            System.out.println("Ping: versión " + form.get("version") + ", permiso de notificaciones "
                    + form.get("permiso_notificaciones") + ", aplicaciones " + form.get("aplicaciones_autorizadas"));
            reply(exchange, 200, "{\"status\":true}");
        } else if (endpoint.equals("actualizacion")) {
            reply(exchange, 200, "{\"status\":true,\"data\":{\"version\":" + quote(setting("version", "1.0.11"))
                    + ",\"url_descarga\":" + quote(setting("url", "http://localhost/paymonitor.apk")) + "}}");
        } else if (endpoint.equals("notificacion")) {
            System.out.println("Pago: " + form.get("proveedor") + " desde " + form.get("paquete_aplicacion")
                    + ", importe " + form.get("importe") + ", fecha " + form.get("fecha_pago"));
            reply(exchange, 200, "{\"status\":true}");
        } else {
            reply(exchange, 404, "{\"status\":false,\"message\":\"Ruta desconocida.\"}");
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}

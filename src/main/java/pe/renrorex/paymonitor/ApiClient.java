/*
 * Sends form-encoded POST requests to the configured server to bind the phone, send heartbeat
 * pings, look up updates and report payments, and returns the parsed JSON reply. Each public
 * method builds its own field map and passes it to post. post adds the code and token, URL-encodes
 * every pair, writes the body, and reads the reply from either the success stream or the error
 * stream. A reply whose status flag is not true becomes an IllegalStateException. The client keeps
 * only the config it was built with, so callers build a new instance for each new config.
 */
package pe.renrorex.paymonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class ApiClient {
    private final MonitorPreferences.Config config;

    ApiClient(MonitorPreferences.Config config) {
        this.config = config;
    }

    JSONObject bind() throws Exception {
        return post("billetera/vincular", new LinkedHashMap<>());
    }

    JSONObject ping(boolean permitted) throws Exception {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("version", BuildConfig.VERSION_NAME);
        // The permission flag is sent as the string "1" or "0", not as true or false.
        fields.put("permiso_notificaciones", permitted ? "1" : "0");
        fields.put("aplicaciones_autorizadas", config.packages);
        return post("billetera/ping", fields);
    }

    JSONObject actualizacion() throws Exception {
        // Only the data object is returned. If the reply has no data object, getJSONObject throws,
        // and callers treat that as a failed check.
        return post("billetera/actualizacion", new LinkedHashMap<>()).getJSONObject("data");
    }

    JSONObject notification(String provider, String app, String amount, String date,
                            String reference, String sender, String summary) throws Exception {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("proveedor", provider);
        fields.put("paquete_aplicacion", app);
        fields.put("importe", amount);
        fields.put("fecha_pago", date);
        fields.put("referencia_operacion", reference);
        fields.put("emisor_mascara", sender);
        fields.put("resumen", summary);
        return post("billetera/notificacion", fields);
    }

    private JSONObject post(String endpoint, Map<String, String> fields) throws Exception {
        // The config is checked before anything is encoded or opened, so an incomplete setup fails
        // without touching the network.
        if (!config.complete()) throw new IllegalStateException("Configure servidor, código y token.");
        // Copying into a LinkedHashMap leaves the caller's map untouched and puts codigo and token
        // after the caller's fields in the body. A caller field with either of those keys would be
        // overwritten.
        LinkedHashMap<String, String> all = new LinkedHashMap<>(fields);
        all.put("codigo", config.code);
        all.put("token", config.token);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (body.length() > 0) body.append('&');
            // URLEncoder encodes a space as '+' and reserved characters as %XX. For example, "a&b
            // c" becomes "a%26b+c", so values cannot break the key=value&... layout.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // The endpoint is joined with a single slash, so config.url should not end in '/'. The
        // screen strips trailing slashes for this reason.
        HttpURLConnection connection = (HttpURLConnection) new URL(config.url + "/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        // The connect timeout is 12 s and the read timeout is 18 s, so one request can block its
        // calling thread for about 30 s at most.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        StringBuilder response = new StringBuilder();
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int statusCode = connection.getResponseCode();
            // For a non-2xx status the error stream is read instead, so a JSON error message from
            // the server can still reach the caller through the status check below.
            InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            // A reply without a body, such as an unfollowed redirect, has no error stream.
            if (stream == null) throw new IllegalStateException("Solicitud rechazada (HTTP " + statusCode + ").");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // Lines are joined without newlines, which is harmless for JSON. A body that is not JSON
        // makes this constructor throw.
        JSONObject json = new JSONObject(response.toString());
        // A missing or non-boolean status counts as false. The server's message is used when there
        // is one, and a generic text otherwise.
        if (!json.optBoolean("status", false)) throw new IllegalStateException(json.optString("message", "Solicitud rechazada."));
        return json;
    }
}

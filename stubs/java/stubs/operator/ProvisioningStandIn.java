/*
 * STAND-IN for the operator's provisioning service (the real one can't be had). Plain Java, HTTP on
 * 127.0.0.1 only. GET /provision?op_code=<code> answers the settings of that operator code from
 * provisioning.txt (sections "[code]" of key=value lines, the app's STUN_INFO format) and refuses an
 * unknown code with 404. "{switch_port}" in the data becomes the running switch stand-in's port.
 */
package stubs.operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProvisioningStandIn implements AutoCloseable {

    private final Map<String, StringBuilder> operators = new LinkedHashMap<String, StringBuilder>();
    private final HttpServer server;
    private final int switchPort;

    public ProvisioningStandIn(int port, int switchPort, File dataDir) throws IOException {
        this.switchPort = switchPort;
        StringBuilder current = null;
        for (String line : Files.readAllLines(new File(dataDir, "provisioning.txt").toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                current = new StringBuilder();
                operators.put(t.substring(1, t.length() - 1), current);
            } else if (current != null && t.length() > 0) {
                current.append(t).append('\n');
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/provision", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                provision(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void provision(HttpExchange exchange) throws IOException {
        String opCode = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String p : query.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).equals("op_code")) {
                    opCode = URLDecoder.decode(p.substring(eq + 1), "UTF-8");
                }
            }
        }
        StringBuilder settings = opCode == null ? null : operators.get(opCode);
        byte[] body;
        int status;
        if (!"GET".equals(exchange.getRequestMethod())) {
            // This 405 answer carries no Allow header, although HTTP requires a 405 response to
            // list the methods the resource accepts.
            status = 405;
            body = "method not allowed\n".getBytes(StandardCharsets.UTF_8);
        } else if (settings == null) {
            status = 404;
            body = ("unknown operator code\n").getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = settings.toString().replace("{switch_port}", String.valueOf(switchPort)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

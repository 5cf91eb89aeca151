// Stand-in for the host platform's outside services: starts the stand-in servers on 127.0.0.1 and points the settings at them.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Servers (each on a free port of 127.0.0.1): the management centre's licence API and the licence
 * platform's handshake, which always refuse (LicenceServers); the API gateway's seed service
 * (ApiGatewayServer); the cloud user directory's member sync (CloudDirectoryServer). Settings set
 * unless already present: mc.server.url, license.cloud.url and <tenant>_License_Handshake_Info
 * (API_URL, API_GATEWAY_URL and bootstrap app id and secret generated at random for this run).
 */
public class StandInServers {
    static final Log log = LogFactory.getLog(StandInServers.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, HttpServer> servers = new LinkedHashMap<>();

    public static synchronized void start() {
        if (!servers.isEmpty()) {
            return;
        }
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx != null && ctx.getTenantId() != null ? ctx.getTenantId() : System.getProperty("host.tenant", "t1");
        String handshakeKey = tenantId + "_License_Handshake_Info";
        String preset = System.getProperty(handshakeKey);
        JSONObject handshakeInfo = preset == null || preset.isBlank() ? new JSONObject() : JSON.parseObject(preset);
        boolean setHandshake = handshakeInfo.isEmpty();
        if (setHandshake) {
            handshakeInfo.put("LicenseAPIGateWayAPPID", "boot-" + randomHex(8));
            handshakeInfo.put("LicenseAPIGateWayAPPSRT", randomHex(16));
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it, so the
        // servers never keep the process alive.
        Thread starter = new Thread(() -> {
            servers.put("mc", serve(new LicenceServers.ManagementCentre(), pool));
            servers.put("licplatform", serve(new LicenceServers.LicencePlatform(), pool));
            servers.put("gateway", serve(new ApiGatewayServer(handshakeInfo.getString("LicenseAPIGateWayAPPID"),
                handshakeInfo.getString("LicenseAPIGateWayAPPSRT")), pool));
            servers.put("cloud", serve(new CloudDirectoryServer(), pool));
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        setIfAbsent("mc.server.url", url("mc"));
        setIfAbsent("license.cloud.url", url("cloud"));
        if (setHandshake) {
            handshakeInfo.put("API_URL", url("licplatform") + "/licplatform/handshake");
            handshakeInfo.put("API_GATEWAY_URL", url("gateway"));
            System.setProperty(handshakeKey, handshakeInfo.toJSONString());
        }
        log.info("stand-in servers: mc {}, licence platform {}, gateway {}, cloud directory {}", url("mc"),
            url("licplatform"), url("gateway"), url("cloud"));
    }

    /** Base URL (http://127.0.0.1:port) of a started server: mc, licplatform, gateway or cloud. */
    public static String url(String name) {
        return "http://127.0.0.1:" + servers.get(name).getAddress().getPort();
    }

    private static HttpServer serve(HttpHandler handler, ExecutorService pool) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    log.error("stand-in server failed on " + exchange.getRequestURI(), e);
                    reply(exchange, 500, new JSONObject().fluentPut("errcode", 500).fluentPut("description", String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(pool);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start a stand-in server", e);
        }
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null || System.getProperty(key).isEmpty()) {
            System.setProperty(key, value);
        }
    }

    static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : randomBytes(bytes)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** The request body as JSON (an empty object when blank). */
    static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject json = text.isBlank() ? null : JSON.parseObject(text);
        return json == null ? new JSONObject() : json;
    }

    static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

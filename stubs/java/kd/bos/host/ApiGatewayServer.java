// Stand-in for the API gateway's seed service: createApp and getApp hand out app credentials for the licence module.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calls must carry the bootstrap app id (x-acgw-appid) and x-acgw-sign = Base64(HMAC-SHA256(bootstrap
 * secret, x-acgw-timestamp + x-acgw-nonce)). createApp needs a non-empty prodList and answers a new
 * app id; getApp {id} answers that app's appId and its secret, sent as Base64(IV[16] || AES-GCM
 * ciphertext and tag) under the bootstrap secret's bytes. Apps live for the process.
 */
public class ApiGatewayServer implements HttpHandler {
    private final String bootAppId;
    private final String bootSecret;
    /** created app id -> {appId, secret, prodList} */
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();

    public ApiGatewayServer(String bootAppId, String bootSecret) {
        this.bootAppId = bootAppId;
        this.bootSecret = bootSecret;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject request = StandInServers.body(exchange);
        if (!signed(exchange)) {
            StandInServers.reply(exchange, 200, error("401", "bad app id or signature"));
            return;
        }
        if (path.endsWith("/seedapi/seedService/createApp")) {
            JSONArray prodList = request.getJSONArray("prodList");
            if (prodList == null || prodList.isEmpty()) {
                StandInServers.reply(exchange, 200, error("400", "prodList is empty"));
                return;
            }
            String id = UUID.randomUUID().toString();
            apps.put(id, new JSONObject().fluentPut("appId", "app-" + StandInServers.randomHex(8))
                .fluentPut("secret", StandInServers.randomHex(16)).fluentPut("prodList", prodList));
            StandInServers.log.info("gateway stand-in created app {} for {}", id, prodList);
            StandInServers.reply(exchange, 200, new JSONObject().fluentPut("errcode", 0).fluentPut("description", "ok")
                .fluentPut("data", new JSONObject().fluentPut("id", id)));
        } else if (path.endsWith("/seedapi/seedService/getApp")) {
            JSONObject app = apps.get(String.valueOf(request.get("id")));
            if (app == null) {
                StandInServers.reply(exchange, 200, error("404", "no app with id " + request.get("id")));
                return;
            }
            JSONObject appInfo = new JSONObject().fluentPut("appId", app.getString("appId"))
                .fluentPut("secret", encrypt(app.getString("secret")));
            StandInServers.reply(exchange, 200, new JSONObject().fluentPut("errcode", "0").fluentPut("description", "ok")
                .fluentPut("data", new JSONArray().fluentAdd(new JSONObject().fluentPut("appInfo", appInfo))));
        } else {
            StandInServers.reply(exchange, 404, error("404", "no such service " + path));
        }
    }

    private boolean signed(HttpExchange exchange) {
        String appId = exchange.getRequestHeaders().getFirst("x-acgw-appid");
        String timestamp = exchange.getRequestHeaders().getFirst("x-acgw-timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("x-acgw-nonce");
        String sign = exchange.getRequestHeaders().getFirst("x-acgw-sign");
        if (bootAppId == null || bootSecret == null || !bootAppId.equals(appId) || timestamp == null || nonce == null
            || sign == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bootSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((timestamp + nonce).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String encrypt(String secret) {
        try {
            byte[] iv = StandInServers.randomBytes(16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bootSecret.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }
}

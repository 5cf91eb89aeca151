// Stand-in for the licence servers (management centre licence API, licence platform handshake): they always refuse.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Neither server makes or hands out a licence, signature or key: every call is answered with a
 * refusal in the form its client reads.
 */
public class LicenceServers {

    /**
     * The management centre's licence API (update/get licence, gray licence, reset key): every call
     * gets errorcode "403" (not the success code 100) with a description.
     */
    public static class ManagementCentre implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject request = StandInServers.body(exchange);
            String path = exchange.getRequestURI().getPath();
            StandInServers.log.info("management centre stand-in refuses {} for account {}", path, request.get("accountid"));
            StandInServers.reply(exchange, 200, new JSONObject().fluentPut("errorcode", "403")
                .fluentPut("description", "licence request refused by the management centre (" + path + ")"));
        }
    }

    /**
     * The licence platform's handshake and handshake_back (both posted to API_URL): errcode 1,
     * success false, no data.
     */
    public static class LicencePlatform implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String actionId = StandInServers.body(exchange).getString("actionId");
            StandInServers.log.info("licence platform stand-in refuses {}", actionId);
            StandInServers.reply(exchange, 200, new JSONObject().fluentPut("errcode", 1)
                .fluentPut("description", actionId + " refused by the licence platform")
                .fluentPut("description_cn", "许可平台拒绝了" + actionId + "请求").fluentPut("success", false));
        }
    }
}

// Stand-in for the cloud user directory: member sync stores the posted members; the sync result answers from them.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST kdproduct/member/sync/data {tenantid, pageData | disableUserPageData: [member...]} stores each
 * member of the tenant (by userId) and answers {"errcode":0,"data":{"key"}}; no member
 * list gives errcode 4006. POST kdproduct/member/sync/result {key} answers errcode "0" with the
 * counts of that sync and of the tenant's directory, or 4006 for an unknown key.
 */
public class CloudDirectoryServer implements HttpHandler {
    /** tenant -> member key -> member */
    private final Map<String, Map<String, JSONObject>> directory = new ConcurrentHashMap<>();
    /** sync key -> result */
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject request = StandInServers.body(exchange);
        if (path.endsWith("/kdproduct/member/sync/data")) {
            JSONArray enabled = request.getJSONArray("pageData");
            JSONArray disabled = request.getJSONArray("disableUserPageData");
            if (enabled == null && disabled == null) {
                StandInServers.reply(exchange, 200, answer(4006, "no member data posted"));
                return;
            }
            Map<String, JSONObject> members = directory.computeIfAbsent(String.valueOf(request.get("tenantid")),
                t -> new ConcurrentHashMap<>());
            int posted = 0;
            for (JSONArray page : new JSONArray[] {enabled, disabled}) {
                for (int i = 0; page != null && i < page.size(); i++) {
                    JSONObject member = page.getJSONObject(i);
                    members.put(memberKey(member), member);
                    posted++;
                }
            }
            long active = members.values().stream().filter(m -> m.getIntValue("status") != 0).count();
            String key = UUID.randomUUID().toString();
            results.put(key, answer("0", String.format("%d members synced; the directory holds %d, %d active", posted,
                members.size(), active)));
            StandInServers.reply(exchange, 200, answer(0, "accepted").fluentPut("data", new JSONObject().fluentPut("key", key)));
        } else if (path.endsWith("/kdproduct/member/sync/result")) {
            JSONObject result = results.get(String.valueOf(request.get("key")));
            StandInServers.reply(exchange, 200, result != null ? result : answer("4006", "unknown sync key " + request.get("key")));
        } else {
            StandInServers.reply(exchange, 404, answer(404, "no such service " + path));
        }
    }

    private static String memberKey(JSONObject member) {
        return member.get("userId") != null ? String.valueOf(member.get("userId")) : member.toJSONString();
    }

    private static JSONObject answer(Object errcode, String description) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("description", description);
    }
}

/*
 * Checks how the sync handler's exec uploads users to the cloud directory in pages. The first test
 * posts 250 users and expects three accepted answers, a count of 250 and 250 synced users in the
 * shared upload progress. The second points license.cloud.url at a local server whose result
 * endpoint reports failure twice. It expects exec to read the result three times and still count
 * the user.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.HostTestSupport;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class SyncUserToCloudExecuteHandlerTest extends HostTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void twoHundredFiftyUsersGoToTheDirectoryInThreePages() throws Exception {
        JSONArray users = new JSONArray();
        for (int i = 1; i <= 250; i++) {
            users.add(new JSONObject().fluentPut("userId", 9000 + i).fluentPut("phone", "139" + (10000000 + i)).fluentPut("status", 1));
        }
        // Seeds the shared upload progress before exec adds its synced users to it; the matching
        // call at the end of the test resets it for other tests.
        LicenseServiceHelper.updateUploadRegUserProgress(true, 0, 250, false, false, false, false);

        Map<String, String> result = (Map<String, String>) run("kd.bos.license.SyncUserToCloudExecuteHandler#exec [" + users + "]");

        assertEquals("250", result.get("count"));
        // one answer of the directory per page: {"errcode":0,"data":{"key":...},"description":"accepted"}
        assertEquals(3, result.get("result").split("\"description\":\"accepted\"").length - 1);
        assertEquals(250, LicenseServiceHelper.getUploadRegUserProgress().getHasSyncNum());
        LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, false, false, false, false);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPageWhoseSyncResultIsReadyOnlyAtTheLastReadIsAccepted() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer directory = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        directory.createContext("/", exchange -> {
            boolean isResult = exchange.getRequestURI().getPath().endsWith("/sync/result");
            // Only /sync/result answers vary: errcode "1" on the first and second reads, then "0"
            // from the third read on.
            String answer = !isResult ? "{\"errcode\":0,\"description\":\"accepted\",\"data\":{\"key\":\"k1\"}}"
                    : "{\"errcode\":\"" + (reads.incrementAndGet() < 3 ? "1" : "0") + "\",\"description\":\"busy\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        directory.start();
        // Keeps the old URL so the finally block can put it back.
        String url = System.getProperty("license.cloud.url");
        System.setProperty("license.cloud.url", "http://localhost:" + directory.getAddress().getPort() + "/");
        try {
            JSONArray users = new JSONArray();
            users.add(new JSONObject().fluentPut("userId", 9001).fluentPut("phone", "13910000001").fluentPut("status", 1));
            // Here exec is given a second argument, false.
            Map<String, String> result = (Map<String, String>) run("kd.bos.license.SyncUserToCloudExecuteHandler#exec [" + users + ", false]");
            // Three reads show that exec kept polling while the result reported errcode 1 and
            // stopped at the first 0.
            assertEquals(3, reads.get());
            assertEquals("1", result.get("count"));
        } finally {
            System.setProperty("license.cloud.url", url);
            directory.stop(0);
        }
    }
}

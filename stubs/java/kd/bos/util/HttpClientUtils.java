// Stand-in for the host platform's HTTP client helper: JSON POSTs through Apache httpclient 4.5.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /** POSTs the JSON text with the headers and returns the answer body (any status). */
    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout,
        int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout)
            .setConnectionRequestTimeout(connectTimeout).build());
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /** POSTs the body as JSON (10 s to connect, 30 s to answer). */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, ?> body) throws IOException {
        return postjson(url, headers, JSON.toJSONString(body), 10000, 30000);
    }
}

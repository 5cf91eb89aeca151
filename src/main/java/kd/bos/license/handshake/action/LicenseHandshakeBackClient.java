/*
 * Sends a batch of processing-result feedback entries to a remote HTTP endpoint and returns the
 * parsed reply. Each entry is signed with its own secret, then the secret is blanked so that only
 * the signature goes into the JSON body. The body is posted with the gateway headers from
 * APIGatewayUtil, the status is checked, and the reply is parsed. The request and its outcome are
 * written to HandshakeRecord on both the success path and the failure path. One HTTP client and
 * one JSON mapper are shared by every instance.
 */
package kd.bos.license.handshake.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.handshake.record.HandshakeRecord;
import kd.bos.license.handshake.util.APIGatewayUtil;
import kd.bos.license.handshake.util.CryptoUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class LicenseHandshakeBackClient {
    private static final Log log = LogFactory.getLog(LicenseHandshakeBackClient.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shared by all instances and not closed in this class, so each call must release its own
     * connection in the finally block.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    private final String apiUrl;


    public LicenseHandshakeBackClient(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Mutates the caller's Data objects: it fills in the nonce and timestamp, sets the sign and
     * blanks the secret, so calling again with the same list signs with an empty secret.
     */
    public HandshakeBackResponse callHandshakeBack(List<HandshakeBackRequest.Data> dataList) throws Exception {
        HandshakeBackRequest request = new HandshakeBackRequest();
        request.setActionId("handshake_back");
        for (HandshakeBackRequest.Data data : dataList) {
            // Only a null nonce is replaced; an empty string is kept and signed as is.
            if (data.getNonce() == null) {
                // A random UUID is 36 characters with 4 hyphens, so the nonce is 32 hex
                // characters.
                data.setNonce(UUID.randomUUID().toString().replaceAll("-",""));
            }
            if (data.getTimestamp() == null) {
                data.setTimestamp(System.currentTimeMillis());
            }
            // Must run before the secret is blanked on the next line, because the secret is an
            // input to the signature.
            String sign = CryptoUtil.generateSignForHandshakeBack(data.getSecret(), data.getSn(),data.getTimestamp(),
                    data.getNonce(),data.getDataObject());
            data.setSecret("");
            data.setSign(sign);
        }
        request.setData(dataList);

        // Serialized after the loop, so the body carries each sign and an empty secret.
        String requestBody = objectMapper.writeValueAsString(request);
        log.info("处理结果反馈接口请求数据: {}", requestBody);
        // 创建HTTP POST请求
        HttpPost httpPost = new HttpPost(apiUrl);
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        CloseableHttpResponse response = null;
        // If the call fails before a response arrives, -1 and the empty body are what get
        // recorded.
        int code = -1;
        String handshakeResponseBody = "";
        try {
            // 设置请求头信息
            Map<String, String> headers = APIGatewayUtil.getHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
            log.info("握手接口请求头: {}", objectMapper.writeValueAsString(headers));

            // 发送请求
            response = httpClient.execute(httpPost);
            code = response.getStatusLine().getStatusCode();
            // Any status outside 200–299, for example 302 or 500, becomes an IOException whose
            // text ends with the code. The catch below records it and wraps it.
            if (code < 200 || code >= 300){
                String msg = ResManager.loadKDString("接口调用失败，HTTP状态码:","LicenseHandshakeBackClient_0","bos-license-business");
                throw new IOException(msg + code);
            }
            // 获取响应内容
            HttpEntity entity = response.getEntity();
            handshakeResponseBody = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            EntityUtils.consume(entity);

            // 解析JSON响应
            log.info("处理结果反馈接口响应数据: {}", handshakeResponseBody);

            HandshakeBackResponse handshakeResponse = objectMapper.readValue(handshakeResponseBody, HandshakeBackResponse.class);
            // Recorded only after parsing succeeds; a reply that fails to parse is recorded by the
            // catch with its raw body and the error text.
            HandshakeRecord.save(requestBody,code,handshakeResponseBody,null);
            return handshakeResponse;
        }catch (Exception e) {
            HandshakeRecord.save(requestBody,code,handshakeResponseBody, e.getMessage());
            log.error("调用许可管理平台或获取数据异常", e);
            // Callers receive an unchecked exception whose cause is the original, even for the
            // IOException raised above.
            throw new RuntimeException(e);
        } finally {
            // 确保关闭连接
            httpPost.releaseConnection();
            if (response != null) {
                response.close();
            }
        }

    }
}

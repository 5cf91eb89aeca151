/*
 * Performs the license handshake call for a batch of serial-number entries and returns the
 * platform's reply after checking its signatures. Each entry is signed with its secret, and its
 * RSA key is kept in a map keyed by serial number. Both secrets are then blanked before the list
 * is serialized and posted with the gateway headers. On a successful reply, each returned entry's
 * RSA signature is verified against the key kept for its serial number. Every outcome that reaches
 * the try block is written to HandshakeRecord, and failures are rethrown unchanged.
 */
package kd.bos.license.handshake.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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

/**
 * 授权握手接口调用
 */
public class LicenseHandshakeClient {

    private static final Log log = LogFactory.getLog(LicenseHandshakeClient.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    private final String apiUrl;

    public LicenseHandshakeClient(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Mutates the caller's Data objects: it fills in the nonce and timestamp, sets the sign, and
     * blanks the secret and the RSA secret.
     */
    public HandshakeResponse callHandshake(List<HandshakeRequest.Data> dataList)
            throws Exception {
        HandshakeRequest request = new HandshakeRequest();
        request.setData(dataList);
        // Maps each serial number to its RSA key for checking the response; if two entries share a
        // serial number, the later entry's key wins.
        Map<String, String> snMap = new HashMap<>(dataList.size());
        for (HandshakeRequest.Data data : dataList) {
            // Unlike a null-only check, an empty nonce is also replaced, with 32 hex characters
            // from a UUID with its hyphens removed.
            if (data.getNonce() == null || data.getNonce().isEmpty()) {
                data.setNonce(UUID.randomUUID().toString().replaceAll("-", ""));
            }
            if (data.getTimestamp() == null) {
                data.setTimestamp(System.currentTimeMillis());
            }

            String sign = CryptoUtil.generateSignForHandshake(data.getSecret(),
                    data.getSn(), data.getTimestamp(), data.getNonce(), data.getDataObject());
            data.setSign(sign);
            // Captured before the next line blanks it, since the key is needed after the request
            // is sent.
            snMap.put(data.getSn(), data.getRsaSecret());
            data.setRsaSecret("");
            data.setSecret("");
        }

        String requestBody = objectMapper.writeValueAsString(request);
        log.info("握手接口请求数据: {}", requestBody);
        HttpPost httpPost = new HttpPost(apiUrl);
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        CloseableHttpResponse response = null;
        // Stays -1 in the record if execute throws before a status is read.
        int code = -1;
        String responseBody = "";
        try {
            // 设置请求头信息
            Map<String, String> headers = APIGatewayUtil.getHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }

            // 发送请求
            response = httpClient.execute(httpPost);
            code = response.getStatusLine().getStatusCode();
            // The status code is only logged; the exception message carries no code.
            if (code < 200 || code >= 300){
                log.error("接口调用失败，HTTP状态码:" + code);
                throw new IOException(ResManager.loadKDString("接口调用失败","LicenseHandshakeClient_0","bos-license-business"));
            }
            // 获取响应内容
            HttpEntity entity = response.getEntity();
            responseBody = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            EntityUtils.consume(entity);

            // 解析JSON响应
            log.info("握手接口响应数据: {}", responseBody);
            HandshakeResponse registResponse = objectMapper.readValue(responseBody, HandshakeResponse.class);
            // Verification runs only when errcode is 0 and data is present; a reply with a nonzero
            // errcode is returned and recorded without any signature check.
            if (registResponse.getErrcode() == 0 && registResponse.getData() != null) {
                for (HandshakeResponse.DataResponse dataResponse : registResponse.getData()) {
                    // The key is looked up by the serial number that the response reports, not by
                    // position in the request list.
                    boolean verifySign = CryptoUtil.verifyRSASign(snMap.get(dataResponse.getSn()),dataResponse);
                    if (!verifySign) {
                        log.error("响应签名验证失败，序列号:{}", dataResponse.getSn());
                        // Thrown inside the try, so the catch records it with its message and
                        // rethrows it; no reply is returned if any single entry fails.
                        throw new SecurityException(ResManager.loadKDString("响应签名验证失败","LicenseHandshakeClient_1","bos-license-business"));
                    }
                }
            }
            HandshakeRecord.save(requestBody,code,responseBody,null);
            return registResponse;
        }catch (Exception e) {
            HandshakeRecord.save(requestBody,code,responseBody,e.getMessage());
            log.error("调用许可管理平台或获取数据异常", e);
            // Rethrown unchanged, so the caller sees the original IOException, SecurityException
            // or parse error.
            throw e;
        } finally {
            // The response is closed before the connection is released; response is null if
            // execute threw.
            if (response != null) {
                response.close();
            }
            // 确保关闭连接
            httpPost.releaseConnection();
        }
    }

}

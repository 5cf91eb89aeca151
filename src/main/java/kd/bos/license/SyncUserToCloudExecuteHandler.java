/*
 * Sends one page of cloud user records to the cloud member sync endpoint. It reads the cloud
 * configuration, builds the endpoint URL and request parameters from that configuration and the
 * page, then posts them. It returns the String that executeHttpPost yields.
 */
package kd.bos.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SyncUserToCloudExecuteHandler extends PagingExecuteHandler {
    private static Log logger = LogFactory.getLog(SyncUserToCloudExecuteHandler.class);

    @Override
    String doPaging(List<CloudUserInfo> pagingData) {
        Map config = SynUserToCloudUtils.getCloudConfig();
        String url = SynUserToCloudUtils.assembleUrl(config, "kdproduct/member/sync/data");
        logger.info("SyncUserToCloudExecuteHandler.doPaging:pagingData size={},config.values={},url={}", pagingData.size(), config.values(), url);
        Map dataMap = SynUserToCloudUtils.assembleParamData(config, pagingData);
        // Copies the assembled parameters into a new map before adding unique_uid, so the map
        // returned by assembleParamData is not modified.
        Map paramMap = new HashMap<>(dataMap.size());
        for (Map.Entry entry : (Set<Map.Entry>) dataMap.entrySet()) {
            paramMap.put(entry.getKey(), entry.getValue());
        }
        paramMap.put("unique_uid", true);
        return SynUserToCloudUtils.executeHttpPost(url, paramMap);
    }
}

/*
 * Implements the gray-licence service interface by forwarding each of its two calls unchanged to
 * static methods of LicenseGrayConfigHelper; it keeps no state, and any exception from
 * getLicenseGrayConfigImpl passes to the caller.
 */
package kd.bos.license.service;

import java.util.Map;

import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;

public class LicenseGrayServiceImpl implements ILicenseGrayService {
    @Override
    public Map<String, String> getLicenseGrayConfig() throws Exception {
        return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
    }

    @Override
    public LicenseConfigParseResult parseLicenseGrayControlFile(String fileName) {
        return LicenseGrayConfigHelper.parseLicenseGrayControlFile(fileName);
    }
}

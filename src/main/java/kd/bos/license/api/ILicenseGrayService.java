package kd.bos.license.api;

import java.util.Map;

/**
 * The gray-licence service: the gray control list and the parsing of a gray control file.
 */
public interface ILicenseGrayService {
    Map<String, String> getLicenseGrayConfig() throws Exception;

    LicenseConfigParseResult parseLicenseGrayControlFile(String fileName);
}

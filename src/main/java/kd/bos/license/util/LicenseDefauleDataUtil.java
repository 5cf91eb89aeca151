/*
 * Default data of the licence module: the control-list resources per product version (licensed by
 * module and by kit), the product versions that fall back to the latest control list, the gray
 * control lists, the first-party ISVs whose apps bring their own control lists, and the tenants
 * whose seats are counted without removing duplicates. The control-list resources themselves are
 * encrypted and not shipped here; the paths name where the host provides them.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class LicenseDefauleDataUtil {

    /** System property with the comma-separated tenant ids whose seats are counted as ctrl-amount. */
    private static final String IGNORE_DUPLICATE_REMOVAL_TENANTS = "license.ignoreduplicateremoval.tenantids";

    private static final String CTRL_PATH = "/license/ctrl/";

    /**
     * Product version to its control-list resources. In "8.0" the first file is the base
     * platform's list and the health check reads the first 26.
     */
    public static final Map<String, List<String>> LICENSE_CONFIGFILE_PATH_MAP;

    /** Product version to the control-list resources of kit licences. */
    public static final Map<String, List<String>> KIT_LICENSE_CONFIGFILE_PATH_MAP;

    /** Product versions whose apps fall back to the latest control list. */
    public static final Set<String> OLD_LIC_VERSION_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("2.0", "3.0", "4.0")));

    /** Gray control lists read in every licence mode other than 2 and 4. */
    public static final List<String> cosmicConstellationGrayControlFileList =
            Collections.unmodifiableList(Arrays.asList("/licenseGrayControl_cosmic.config"));

    /** First-party ISV id to its name; apps of these ISVs bring a LICENSE_CONFIGFILE.config. */
    public static final Map<String, String> kingdeeISVMap =
            Collections.unmodifiableMap(Collections.singletonMap("firstparty", "first-party ISV"));

    static {
        List<String> files = new ArrayList<>(28);
        files.add(CTRL_PATH + "8.0/ctrl_base.config");
        for (int i = 2; i <= 28; i++) {
            files.add(String.format("%s8.0/ctrl_%02d.config", CTRL_PATH, i));
        }
        Map<String, List<String>> paths = new HashMap<>(2);
        paths.put("8.0", Collections.unmodifiableList(files));
        LICENSE_CONFIGFILE_PATH_MAP = Collections.unmodifiableMap(paths);
        KIT_LICENSE_CONFIGFILE_PATH_MAP = Collections.unmodifiableMap(
                Collections.singletonMap("8.0", Collections.singletonList(CTRL_PATH + "8.0/kit_ctrl.config")));
    }

    private LicenseDefauleDataUtil() {
    }

    /**
     * Tenant ids (from the system property above, none by default) whose licences are handled as
     * ctrl-amount, without removing duplicate seats across accounts.
     */
    public static Collection<String> getIgnoreDuplicateRemovalTenantIds() {
        Set<String> ids = new HashSet<>(4);
        for (String id : System.getProperty(IGNORE_DUPLICATE_REMOVAL_TENANTS, "").split(",")) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /**
     * Control-list resources of the integration (2) and virtualised standard (4) modes for the
     * base product version, plus the kit list when a kit licence exists; all are read as app
     * basedata.
     */
    public static List<String> getXkLicConfigFileName(int modeType, String productVersion, boolean hasKitLicense) {
        String prefix = CTRL_PATH + "xk/" + productVersion + "/mode" + modeType;
        List<String> files = new ArrayList<>(2);
        files.add(prefix + "_ctrl.config");
        if (hasKitLicense) {
            files.add(prefix + "_kit_ctrl.config");
        }
        return files;
    }
}

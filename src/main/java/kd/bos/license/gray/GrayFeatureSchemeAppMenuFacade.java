/*
 * Portal menu-hiding hook tied to gray licensing. When gray licensing is enabled nothing is
 * hidden; otherwise one fixed menu is hidden under one fixed application id, provided the caller's
 * map contains that id.
 */
package kd.bos.license.gray;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.license.LicenseServiceUtil;
import kd.bos.portal.service.IPortalAppMenuFacade;

public class GrayFeatureSchemeAppMenuFacade implements IPortalAppMenuFacade {

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId,
        Map<String, Set<String>> appIdSetMap) {
        boolean isEnableGrayLic = LicenseServiceUtil.isEnableGrayLicense();
        if (isEnableGrayLic) {
            return Collections.emptyMap();
        } else {
            String appIdString = "0XWTKVOQW+ML";
            // A null map, or one without this app id, yields an immutable empty map, so callers
            // must not add to the result.
            if (appIdSetMap == null) {
                return Collections.emptyMap();
            } else if (!appIdSetMap.containsKey(appIdString)) {
                return Collections.emptyMap();
            }
            // 未启用灰度许可时，隐藏该应用下的指定菜单
            Map<String, Set<String>> menuMap = new HashMap<>(2);
            Set<String> ids = new HashSet<>(1);
            ids.add("1898667302225459200");
            menuMap.put(appIdString, ids);
            return menuMap;
        }
    }
}

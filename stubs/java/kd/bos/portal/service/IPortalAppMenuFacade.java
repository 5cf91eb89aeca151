// Stand-in for the host platform's portal menu facade: which menus of which apps a user must not see.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuFacade {
	Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdSetMap);
}

/*
 * Checks that, while gray licensing is enabled, getHideMenuIdsByBizAppIds hides no menus: for an
 * app mapped to menu m1 it returns an empty map.
 */
package kd.bos.license.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;

class GrayFeatureSchemeAppMenuFacadeTest extends HostTestSupport {

    @Test
    void hidesNoMenuWhileGrayLicensingIsEnabled() throws Exception {
        assertEquals(Collections.emptyMap(),
                run("kd.bos.license.gray.GrayFeatureSchemeAppMenuFacade#getHideMenuIdsByBizAppIds [1, {\"0XWTKVOQW+ML\": [\"m1\"]}]"));
    }
}

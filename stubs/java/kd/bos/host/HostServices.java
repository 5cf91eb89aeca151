// Stand-in for the host platform's service deployment: registers the module's services in the host registry.
package kd.bos.host;

import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.LicenseGrayServiceImpl;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class HostServices {
    public static void register() {
        ServiceFactory.register(ILicenseService.class, new LicenseServiceImpl());
        ServiceFactory.register(ILicenseGrayService.class, new LicenseGrayServiceImpl());
        ServiceFactory.register(IParameterHelperService.class, OrgUnitServiceHelper::getRootOrgId);
    }
}

// Stand-in for the host platform's parameter helper service (handed out by ServiceSvcFactory): the parameter root org.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}

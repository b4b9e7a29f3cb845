// Stand-in for the platform's parameter service: an app's parameters in an org, from kd.bos.host.AppParams.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.AppParams;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The parameters (a mutable copy) of the app in the org. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return AppParams.get(param.getAppId(), param.getOrgId() == null ? 0L : param.getOrgId());
    }
}

// Stand-in for the platform's system parameter service: the parameter values an org saved for an app,
// kept as a JSON object in the platform table t_bas_sysparameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Database;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The saved values by parameter key (empty when the org saved none); the map is the caller's own. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        // The table is read on every call; nothing is cached, unlike the platform.
        DynamicObjectCollection rows = Database.query("select FDATA from t_bas_sysparameter where FORGID = ? and FAPPID = ?",
                new Object[] {param.getOrgId(), param.getAppId()});
        Map<String, Object> values = new HashMap<>();
        if (!rows.isEmpty() && rows.get(0).getString("FDATA") != null) {
            values.putAll(JSON.parseObject(rows.get(0).getString("FDATA")));
        }
        return values;
    }
}

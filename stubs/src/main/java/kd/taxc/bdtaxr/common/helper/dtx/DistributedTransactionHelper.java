// Replacement for the sibling module kd.taxc.bdtaxr: distributed transactions that run a named service of an app.
package kd.taxc.bdtaxr.common.helper.dtx;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DistributedTransactionHelper {
    /**
     * Runs the app's named service (its execute(String) method) on the JSON parameter. Here the service
     * runs at once and in-process, so no transaction log is kept under the bills' entity and ids.
     */
    public static void openDistributedTransaction(String appId, String serviceName, String param, String source,
            MainEntityType entityType, List<Long> billIds) {
        DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, "execute", param);
    }
}

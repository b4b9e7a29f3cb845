// Replacement for the sibling module kd.taxc.bdtaxr: distributed transactions that run a named service of an app.
package kd.taxc.bdtaxr.common.helper.dtx;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DistributedTransactionHelper {
    /**
     * Runs the app's named service (its execute(String) method) on the JSON parameter. Here the service
     * runs at once, in-process, in the caller's transaction; the bills' entity and ids key nothing more.
     */
    public static void openDistributedTransaction(String appId, String serviceName, String param, String source,
            MainEntityType entityType, List<Long> billIds) {
        DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, "execute", param);
    }
}

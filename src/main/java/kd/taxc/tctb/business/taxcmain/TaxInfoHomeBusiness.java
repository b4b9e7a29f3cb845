/*
 * Helpers behind the taxpayer main record home page: loading a record with chosen fields, checking
 * whether the current user may save records of an org, and closing waiting sync tasks once records
 * are audited. The permission check returns its message instead of throwing, so each caller
 * decides how to report it.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.tctb.business.util.UpgradeUtil;

/**
 * 纳税主体信息首页业务
 */
public class TaxInfoHomeBusiness {
    /** The taxpayer main record with the id, holding the given fields, or null. */
    public static DynamicObject queryTaxMainInfoById(long id, String fields) {
        return BusinessDataServiceHelper.loadSingle(TaxcMainConstant.ENTITYNAME, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The error text when the current user lacks the permission item on taxpayer main records of the org. */
    public static Optional<String> checkSavePermission(Long orgId, String permItemId) {
        // checkPermission returns 1 when the permission is granted; any other result falls through
        // to build the message.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "tctb",
                TaxcMainConstant.ENTITYNAME, permItemId) == 1) {
            return Optional.empty();
        }
        // The org number only makes the message readable. If the org cannot be loaded, its id is
        // shown instead.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        return Optional.of(String.format(ResManager.loadKDString("组织编码：%1$s 无纳税主体信息的保存权限。", "TaxInfoHomeBusiness_0", "taxc-tctb-business"),
                org == null ? String.valueOf(orgId) : org.getString("number")));
    }

    /** Runs the jobs that wait on the audit of the records: the initial sync tasks queued by their submit. */
    public static void doAuditJob(List<Long> ids) {
        // Only tasks still in WAITING are picked up, so a second call for the same ids finds
        // nothing to change.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(UpgradeUtil.SYNC_TASK, "id,status,executetime",
                new QFilter[]{new QFilter("taxmain", "in", ids), new QFilter("status", "=", UpgradeUtil.WAITING)});
        // One timestamp is taken for the whole batch, so every task closed in this call gets the
        // same executetime.
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("status", UpgradeUtil.DONE);
            task.set("executetime", now);
        }
        // All changed tasks are written in a single save after the loop, not one by one.
        SaveServiceHelper.save(tasks);
    }
}

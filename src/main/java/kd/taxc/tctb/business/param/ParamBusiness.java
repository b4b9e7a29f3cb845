/*
 * Queries tax parameters and parameter apply bills. Parameter reads go through QueryServiceHelper
 * and give flat rows with only the requested fields. Apply bills are loaded as full entity objects
 * through BusinessDataServiceHelper. The class has only static methods and cannot be instantiated.
 */
package kd.taxc.tctb.business.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务参数（tctb_taxparam）与参数申请单（tctb_param_apply）的查询
 */
public class ParamBusiness {

    private static final String TAXC_TAXPARAM = "tctb_taxparam";
    private static final String PARAM_APPLY = "tctb_param_apply";

    private ParamBusiness() {
    }

    /**
     * 按id查询税务参数
     *
     * @param ids    参数id
     * @param fields 查询字段
     * @return 参数行，只含所查字段
     */
    public static DynamicObject[] queryParamById(List<Long> ids, String fields) {
        // The list result is copied into an array, so no match gives an empty array.
        return QueryServiceHelper.query(TAXC_TAXPARAM, fields, new QFilter[]{new QFilter("id", "in", ids)})
                .toArray(new DynamicObject[0]);
    }

    /**
     * 查询组织下未审核的参数申请单
     *
     * @param orgIds 组织id
     * @param fields 查询字段
     * @return 申请单
     */
    public static DynamicObject[] queryNotAuditApplyByOrgId(List<Long> orgIds, String fields) {
        // Every bill status other than C counts as not yet audited.
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("billstatus", "!=", "C"));
        return BusinessDataServiceHelper.load(PARAM_APPLY, fields, new QFilter[]{filter});
    }

    /**
     * 按组织、应用与参数名称查询税务参数id
     *
     * @return 含id的参数行，没有时为null
     */
    public static DynamicObject queryFid(Long orgId, String appId, String paramname) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("group", "=", appId))
                .and(new QFilter("paramname", "=", paramname));
        // Org, app and parameter name must all match for a row to be returned.
        return QueryServiceHelper.queryOne(TAXC_TAXPARAM, "id", new QFilter[]{filter});
    }
}

/*
 * Loads the taxpayer main records of an org, either for all taxation systems or for one system.
 */
package kd.taxc.tctb.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;

/**
 * 纳税主体信息查询
 */
public class TaxPayerTypeUtil {
    /** Every taxpayer main record of the org (possibly none). */
    public static DynamicObject[] getTaxMainInfoByOrgid(Long orgId) {
        // The method comment allows for an org with no records.
        return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,taxationsys",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
    }

    /** The taxpayer main records of the org under the taxation system, or null when there is none. */
    public static DynamicObject[] getTaxMainInfoByOrgidAndTaxAtion(Long orgId, Long taxationSysId) {
        DynamicObject[] mains = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,billstatus",
                new QFilter[]{new QFilter("orgid", "=", orgId), new QFilter("taxationsys", "=", taxationSysId)});
        // An empty result is turned into null, so callers test for null rather than for length.
        return mains.length == 0 ? null : mains;
    }
}

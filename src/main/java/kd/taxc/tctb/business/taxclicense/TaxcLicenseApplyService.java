/*
 * Reads license apply bills by id and maps orgs to their tax org records. The class has only
 * static methods. Its entity number is shared with TaxcLicenseBusiness, which queries the same
 * bills by entry license id and status.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 许可申请单（tctb_license_apply）与申请所需的税务组织查询
 */
public class TaxcLicenseApplyService {

    public static final String LICENSE_APPLY = "tctb_license_apply";

    private TaxcLicenseApplyService() {
    }

    /**
     * 按组织查询税务组织
     *
     * @param orgIds 组织id
     * @return 组织id -> 税务组织（含统一社会信用代码 unifiedsocialcode）
     */
    public static Map<Long, DynamicObject> getOrgMap(List<Long> orgIds) {
        Map<Long, DynamicObject> map = new HashMap<>(orgIds.size());
        for (DynamicObject taxOrg : BusinessDataServiceHelper.load("bastax_taxorg", "id,org,unifiedsocialcode",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            // Keyed by the tax org's org id; if two tax orgs point to one org, the one loaded
            // later replaces the earlier.
            map.put(taxOrg.getLong("org.id"), taxOrg);
        }
        return map;
    }

    /**
     * 按id查询许可申请单
     *
     * @param ids 申请单id
     * @return 申请单，含单据状态与分录（申请状态、税号许可id）
     */
    public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load(LICENSE_APPLY, "id,billno,billstatus,entryentity",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}

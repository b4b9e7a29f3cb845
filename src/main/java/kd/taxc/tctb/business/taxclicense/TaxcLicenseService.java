/*
 * Loads licence groups and taxpayer-number licence records by id through the platform's business
 * data service. Each query fills only the listed fields of the returned DynamicObjects.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 许可分组（tctb_license_group）与税号许可（tctb_license_from）的查询
 */
public class TaxcLicenseService {

    public static final String LICENSE_FROM = "tctb_license_from";
    public static final String LICENSE_GROUP = "tctb_license_group";

    private TaxcLicenseService() {
    }

    /**
     * 按id查询许可分组
     *
     * @param groupId 分组id
     * @return 分组，不存在时为null
     */
    public static DynamicObject queryTaxLicenseGroupById(long groupId) {
        // Only id, number and name are loaded, so any other group field read from the result is
        // left unfilled.
        return BusinessDataServiceHelper.loadSingle(LICENSE_GROUP, "id,number,name",
                new QFilter[]{new QFilter("id", "=", groupId)});
    }

    /**
     * 按id查询税号许可
     *
     * @param ids 税号许可id
     * @return 税号许可，含组织、税号、许可状态、税收制度、版本、分组
     */
    public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids) {
        // Ids with no stored record are simply absent from the result, so the array can be shorter
        // than ids. An empty ids list gives an empty result.
        return BusinessDataServiceHelper.load(LICENSE_FROM, "id,orgid,unifiedsocialcode,licensestatus,taxsys,ver,group",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}

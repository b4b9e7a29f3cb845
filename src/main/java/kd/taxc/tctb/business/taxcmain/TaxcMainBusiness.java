package kd.taxc.tctb.business.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;

/**
 * 纳税主体信息查询
 */
public class TaxcMainBusiness {
    /** The taxpayer main records with these ids, with their org, taxation system and tax cards. */
    public static DynamicObject[] getTaxMainInfoByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,orgid,taxationsys,categoryentryentity",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}

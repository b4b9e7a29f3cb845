// Replacement for the sibling module kd.taxc.util: default values of the tax-base lists.
package kd.taxc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

public class TaxValidGetUtils {
    /** The name of the China taxation system, as the default of a taxation-system name filter; null when it is missing. */
    public static String getChinaTaxSystem() {
        DynamicObject row = QueryServiceHelper.queryOne("bd_taxationsys", "name",
                new QFilter[] {new QFilter("id", "=", TaxationsysMappingEnum.CHN.getId())});
        return row == null ? null : row.getString("name");
    }
}

// Replacement for the sibling module kd.taxc.bdtaxr: reads the tax areas (bastax_taxarea) of a country.
package kd.taxc.bdtaxr.common.helper.bastax.taxarea;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcAreaDataServiceHelper {
    public static TaxResult<List<DynamicObject>> loadTaxcAreaByCountryId(Long countryId) {
        DynamicObject[] areas = BusinessDataServiceHelper.load("bastax_taxarea", "id,number,name,country,group",
                new QFilter[] {new QFilter("country", "=", countryId), new QFilter("enable", "=", "1")}, "number");
        return TaxResult.success(Arrays.asList(areas));
    }
}

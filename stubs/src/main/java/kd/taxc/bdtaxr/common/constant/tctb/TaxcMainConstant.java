// Replacement for the sibling module kd.taxc.bdtaxr: the taxpayer main record's entity and its required fields.
package kd.taxc.bdtaxr.common.constant.tctb;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxcMainConstant {
    public static final String ENTITYNAME = "tctb_tax_main";

    /** The header fields a taxpayer must fill. */
    public static final List<String> allEntityRelateFields = Collections.unmodifiableList(Arrays.asList(
            "taxationsys", "taxoffice", "registertype", "accountingstandards", "codeandname", "registertime", "registeraddress"));

    /** The fields of an overseas tax row (hwsentryentity) a taxpayer must fill, with their labels. */
    public Map<String, String> getHwsEntityFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("hwstaxtype", ResManager.loadKDString("税种", "TaxcMainConstant_0", "taxc-bdtaxr-common"));
        fields.put("hwstaxarea", ResManager.loadKDString("税区", "TaxcMainConstant_1", "taxc-bdtaxr-common"));
        return fields;
    }
}

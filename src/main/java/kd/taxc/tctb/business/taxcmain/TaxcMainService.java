/*
 * Checks that a taxpayer main record has its required fields filled, collecting every gap into one
 * message instead of stopping at the first. Header fields come from
 * TaxcMainConstant.allEntityRelateFields, and the China-only ones are skipped for other systems.
 * Records outside China also have each overseas tax row checked against the required fields in
 * TaxcMainConstant's hws map.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.common.constant.OrgConstant;

/**
 * 纳税主体信息校验
 */
public class TaxcMainService {
    /** Fields a taxpayer fills only under the China taxation system (the form hides them under others). */
    private static final List<String> CHINA_FIELDS = Arrays.asList("registertype", "accountingstandards", "codeandname");

    /**
     * The required fields a taxpayer left empty, as one message naming them, or null when none is
     * missing. Outside China the overseas tax rows must have their required fields too.
     */
    public static String checkTaxPayerMustInput(DynamicObject taxMain) {
        // Every later branch depends on this flag. China checks all header fields and no overseas
        // rows; other systems check the header fields minus CHINA_FIELDS, plus every overseas row.
        boolean china = taxMain.getLong("taxationsys.id") == OrgConstant.TAX_CHINA;
        List<String> missing = new ArrayList<>();
        for (String field : TaxcMainConstant.allEntityRelateFields) {
            if ((china || !CHINA_FIELDS.contains(field)) && EmptyCheckUtils.isEmpty(taxMain.get(field))) {
                IDataEntityProperty p = EntityMetadataCache.getDataEntityType(TaxcMainConstant.ENTITYNAME).findProperty(field);
                // The label is the field's display name in the current locale. The raw field key
                // is used when the metadata has no display name.
                missing.add(p.getDisplayName() == null ? field : p.getDisplayName().getLocaleValue());
            }
        }
        if (!china) {
            Map<String, String> hwsFields = new TaxcMainConstant().getHwsEntityFields();
            // Row numbers start at 1 to match the grid the user sees. For example, an empty
            // required field in the second overseas row is reported as row 2 with that field's
            // label.
            int row = 1;
            for (DynamicObject hws : taxMain.getDynamicObjectCollection("hwsentryentity")) {
                for (Map.Entry<String, String> field : hwsFields.entrySet()) {
                    if (EmptyCheckUtils.isEmpty(hws.get(field.getKey()))) {
                        missing.add(String.format(ResManager.loadKDString("第%1$s行%2$s", "TaxcMainService_1", "taxc-tctb-business"), row, field.getValue()));
                    }
                }
                row++;
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        // Missing items are joined with a full-width comma and the message ends with a full-width
        // full stop, so every gap appears in one line.
        return ResManager.loadKDString("请填写：", "TaxcMainService_0", "taxc-tctb-business") + String.join("，", missing) + "。";
    }
}

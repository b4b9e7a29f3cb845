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

    /** The header fields a taxpayer of the taxation system must fill, with their labels. */
    public Map<String, String> getIsEntityRelateFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("taxoffice", ResManager.loadKDString("主管税务机关", "TaxcMainConstant_2", "taxc-bdtaxr-common"));
        fields.put("registertype", ResManager.loadKDString("登记注册类型", "TaxcMainConstant_3", "taxc-bdtaxr-common"));
        fields.put("accountingstandards", ResManager.loadKDString("会计制度", "TaxcMainConstant_4", "taxc-bdtaxr-common"));
        fields.put("codeandname", ResManager.loadKDString("国标行业", "TaxcMainConstant_5", "taxc-bdtaxr-common"));
        fields.put("registertime", ResManager.loadKDString("成立时间", "TaxcMainConstant_6", "taxc-bdtaxr-common"));
        fields.put("registeraddress", ResManager.loadKDString("注册地址", "TaxcMainConstant_7", "taxc-bdtaxr-common"));
        fields.put("actualaddress", ResManager.loadKDString("实际经营地址", "TaxcMainConstant_8", "taxc-bdtaxr-common"));
        return fields;
    }

    /** The fields of a bank row (entryentity) that must be filled, with their labels. */
    public Map<String, String> getBankInfoFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("bankaccount", ResManager.loadKDString("银行账号", "TaxcMainConstant_9", "taxc-bdtaxr-common"));
        fields.put("tripleaggrement", ResManager.loadKDString("三方协议", "TaxcMainConstant_10", "taxc-bdtaxr-common"));
        return fields;
    }

    /** The fields of an investor row (entryentity1) that must be filled, with their labels. */
    public Map<String, String> getShareHolderFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("investor", ResManager.loadKDString("投资方", "TaxcMainConstant_11", "taxc-bdtaxr-common"));
        fields.put("investrate", ResManager.loadKDString("投资比例", "TaxcMainConstant_12", "taxc-bdtaxr-common"));
        return fields;
    }
}

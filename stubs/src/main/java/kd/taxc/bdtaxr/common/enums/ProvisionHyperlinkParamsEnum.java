// Replacement for the sibling module kd.taxc.bdtaxr: the working-paper page of each older template type.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public enum ProvisionHyperlinkParamsEnum {
    TSD("tsd", "tpo_declare_draft_tsd");

    private final String templateType;
    private final String formId;

    ProvisionHyperlinkParamsEnum(String templateType, String formId) {
        this.templateType = templateType;
        this.formId = formId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public static ProvisionHyperlinkParamsEnum getEnumByTemplateType(String templateType) {
        for (ProvisionHyperlinkParamsEnum e : values()) {
            if (e.templateType.equalsIgnoreCase(templateType)) {
                return e;
            }
        }
        return null;
    }

    /** The page showing the declaration, in view. */
    public FormShowParameter createFormShowParameter(DynamicObject declareMain) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(declareMain.getPkValue());
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParam("billno", declareMain.getString("billno"));
        return p;
    }
}

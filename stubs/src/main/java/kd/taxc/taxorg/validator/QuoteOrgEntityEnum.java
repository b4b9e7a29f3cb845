// Replacement for the sibling module kd.taxc.taxorg: the entities whose records hold a tax org, with the
// field that holds it and the message that tells of the reference.
package kd.taxc.taxorg.validator;

import kd.bos.dataentity.resource.ResManager;

public enum QuoteOrgEntityEnum {
    DECLARE_MAIN("tpo_declare_main_tsc", "org", "该税务组织已被申报表引用，不能删除。", "QuoteOrgEntityEnum_0");

    private final String entity;
    private final String orgField;
    private final String message;
    private final String resId;

    QuoteOrgEntityEnum(String entity, String orgField, String message, String resId) {
        this.entity = entity;
        this.orgField = orgField;
        this.message = message;
        this.resId = resId;
    }

    public String getEntity() {
        return entity;
    }

    public String getOrgField() {
        return orgField;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resId, "taxc-taxorg");
    }
}

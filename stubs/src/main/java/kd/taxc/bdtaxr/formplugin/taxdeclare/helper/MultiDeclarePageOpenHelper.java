// Replacement for the sibling module kd.taxc.bdtaxr: opens the multi-table declaration page of a declaration.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class MultiDeclarePageOpenHelper {
    public static void openDeclareSbb(IFormView view, Long modelId, DynamicObject declareMain, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tpo_declare_multi_sbb");
        p.getCustomParams().putAll(customParams);
        p.setCustomParam("id", declareMain.getPkValue());
        p.setCustomParam("modelId", modelId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}

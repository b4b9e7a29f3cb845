package kd.taxc.tctb.formplugin.org;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * tctb_apitude_dialog 资质：确定时把录入的资质信息返回给纳税主体信息
 */
public class TaxApitudeDialogPlugin extends AbstractFormPlugin {
    /** The aptitude fields returned, by the keys the taxpayer main record reads back. */
    private static final String[] FIELDS = {"apitudetype", "companytype", "profitmyear", "profittype", "yxsy",
            "apitudestartdate", "apitudeenddate", "shanghai", "issuedate", "certificateno"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> data = new HashMap<>(16);
            for (String field : FIELDS) {
                data.put(field, this.getModel().getValue(field));
            }
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}

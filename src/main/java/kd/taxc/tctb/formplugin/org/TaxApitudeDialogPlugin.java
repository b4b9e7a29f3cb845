/*
 * Runs the aptitude dialog of the taxpayer main record, copying FIELDS both ways between this form
 * and the parent view. When opened with an index param, afterCreateNewData loads that parent row's
 * values. On OK, the entered values are always returned to the parent. With an index, they are
 * also written straight into that parent row, unless the dialog was opened for viewing.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * tctb_apitude_dialog 资质：确定时把录入的资质信息返回给纳税主体信息；带 index 打开时编辑纳税主体信息该行资质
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
    public void afterCreateNewData(EventObject e) {
        // 编辑：显示父页面该行资质
        Integer index = this.getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            // Reads each field by the same key from the parent model, at the row given by index.
            IDataModel parentModel = this.getView().getParentView().getModel();
            for (String field : FIELDS) {
                this.getModel().setValue(field, parentModel.getValue(field, index));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Integer index = this.getView().getFormShowParameter().getCustomParam("index");
            Map<String, Object> data = new HashMap<>(16);
            for (String field : FIELDS) {
                data.put(field, this.getModel().getValue(field));
            }
            // Returned in both the new and the edit case. For an edit, the parent row is also set
            // directly below.
            this.getView().returnDataToParent(data);
            if (index != null && this.getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                // 编辑：写回父页面该行，只读打开时不改
                IDataModel parentModel = this.getView().getParentView().getModel();
                data.forEach((field, value) -> parentModel.setValue(field, value, index));
            }
            this.getView().close();
        }
    }
}

/*
 * Edits the group-field setting of one match rule row in a child dialog. On new data, it copies
 * the field keys and names passed by the parent into its model. Clicking the name field opens the
 * column-tree picker for the bill named by the wfbill parameter, and the picker's result is
 * written back as comma-joined ids and texts. OK copies both values into the parent's row given by
 * focusRow and closes the dialog. Any direct edit to a field is reverted, so values change only
 * through the picker.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.util.ColsTreeUtil;

public class MatchRuleAdvancedConfigPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("mulgroupfieldname", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing parameter becomes an empty string, so both fields start blank instead of null.
        this.getModel().setValue("mulgroupfieldkey", customParams.getOrDefault("mulgroupfieldkey", ""));
        this.getModel().setValue("mulgroupfieldname", customParams.getOrDefault("mulgroupfieldname", ""));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("mulgroupfieldname".equalsIgnoreCase(key)) {// 分组字段
            this.openWfFieldName(key);
        } else if ("btnok".equals(key)) {
            // focusRow must be present and numeric; a missing value turns into the text "null" and
            // Integer.parseInt throws NumberFormatException.
            int focusRow = Integer.parseInt(String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("focusRow")));
            IFormView parentView = this.getView().getParentView();
            parentView.getModel().setValue("mulgroupfieldkey", this.getModel().getValue("mulgroupfieldkey"), focusRow);
            parentView.getModel().setValue("mulgroupfieldname", this.getModel().getValue("mulgroupfieldname"), focusRow);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The first change entry's old value is written back and the control refreshed, so
        // whatever the user typed is discarded.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        this.getModel().beginInit();
        this.getModel().getDataEntity(true).set(key, oldValue);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    public void openWfFieldName(String key) {
        String caption =
            ResManager.loadKDString("请选择核销分组字段", "MatchRuleAdvancedConfigPlugin_0", "taxc-tctb-formplugin", new Object[0]);
        IColsSelectStrategy strategy = new SimpleStrategy();
        String wfbill = (String)this.getView().getFormShowParameter().getCustomParams().get("wfbill");
        // The callback action id is the clicked key, mulgroupfieldname, which closedCallBack
        // matches to pick up the result.
        PageShowHelper.showColsTreePage(this.getView(), wfbill, strategy, new CloseCallBack(this, key), caption, true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("mulgroupfieldname".equals(e.getActionId())) {
            JSONArray fieldSubEntryData = ColsTreeUtil.parseReturnData(e);
            StringBuilder textsb = new StringBuilder();
            StringBuilder idsb = new StringBuilder();
            // Example: [{"id":"a","text":"A"},{"id":"b","text":"B"}] builds "a," and "A," then
            // "a,b" and "A,B" once the trailing comma is removed; a null or empty result leaves
            // both strings empty, which clears the fields.
            if (fieldSubEntryData != null && !fieldSubEntryData.isEmpty()) {
                for (Object fieldSubEntryDatum : fieldSubEntryData) {
                    JSONObject info = (JSONObject)fieldSubEntryDatum;
                    idsb.append(info.getString("id")).append(",");
                    textsb.append(info.getString("text")).append(",");
                }
                idsb.deleteCharAt(idsb.length() - 1);
                textsb.deleteCharAt(textsb.length() - 1);
            }
            // Both values are set directly on the data entity between beginInit and endInit, as in
            // propertyChanged, and then each control is refreshed explicitly.
            this.getModel().beginInit();
            this.getModel().getDataEntity(true).set("mulgroupfieldname", textsb.toString());
            this.getModel().getDataEntity(true).set("mulgroupfieldkey", idsb.toString());
            this.getModel().endInit();
            this.getView().updateView("mulgroupfieldname");
            this.getView().updateView("mulgroupfieldkey");
        }
    }

}

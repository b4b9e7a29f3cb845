/*
 * Lets users assign share plans to selected summary approval rules in two steps. After a
 * successful "specifiedsharing" operation the share plan list is opened with a close callback
 * tagged "specified_sharing"; when it closes, closedCallBack gathers the picked plan ids and the
 * rule ids selected in this list, passes both to HzspBusiness.specifiedSharing, and shows either a
 * success notice or the detailed operation result.
 */
package kd.taxc.tctb.formplugin.hzsp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tctb.business.hzsp.HzspBusiness;

import org.apache.commons.lang3.StringUtils;

public class HzspRuleListPlugin extends AbstractListPlugin {
    HzspBusiness hzspBusiness = new HzspBusiness();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Only a successful run of this operation opens the picker.
        if ("specifiedsharing".equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tctb_hzsp_rule_shareplan", true);
            // This action id must match the one tested in closedCallBack, or the returned rows are
            // ignored.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "specified_sharing"));
            this.getView().showForm(listShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(),"specified_sharing")){
            Object returnData = closedCallBackEvent.getReturnData();
            // Any return that is not a row collection, including null, skips the assignment
            // entirely.
            if (returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection)returnData;
                // Primary keys are read through their text form, so they must be numeric for
                // Long.valueOf.
                List<Long> sharePlanIds = returnDataRows.stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                // Rule ids are taken from the list selection at the moment the picker closes.
                List<Long> ids= this.getSelectedRows().stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                OperationResult operationResult = hzspBusiness.specifiedSharing(sharePlanIds,ids);
                if (operationResult.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。","HzspRuleListPlugin_0","taxc-tctb-formplugin",new Object[0]));
                }else{
                    String operName = ResManager.loadKDString("指定共享方案。", "HzspRuleListPlugin_1", "taxc-tctb-formplugin",new Object[0]);
                    this.getView().showOperationResult(operationResult,operName);
                }
            }
        }
    }
}

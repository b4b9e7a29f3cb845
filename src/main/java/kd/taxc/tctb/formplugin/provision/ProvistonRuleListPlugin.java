/*
 * List plugin for provision rules: it narrows the rule list using custom parameters passed in by
 * the menu, and it runs a "specified_sharing" flow. setFilter builds at most one QFilter from a
 * menu-key enum and/or a name search, joining the two with OR. For specified_sharing,
 * beforeDoOperation cancels the operation unless every selected rule has enable "1".
 * afterDoOperation then opens the tctb_jtgz_shareplan list with a callback tagged with the same
 * action id. closedCallBack passes the chosen plan ids and the selected rule ids to
 * ProvisionRuleBusiness.specifiedSharing and shows the outcome.
 */
package kd.taxc.tctb.formplugin.provision;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.MenuFilterEnum;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.provision.ProvisionRuleBusiness;

import org.apache.commons.lang3.StringUtils;

public class ProvistonRuleListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // qFilter stays null when neither custom parameter is set, and then no custom filter is
        // added.
        QFilter qFilter = null;
        String filterKey = getView().getFormShowParameter().getCustomParam("filterKey");
        if(StringUtils.isNotEmpty(filterKey)){
            // The enum lookup is scoped to the tctb_jtgz_rules key, and an unmatched filterKey
            // leaves qFilter null.
            MenuFilterEnum menuFilterEnum = MenuFilterEnum.getEnumByKey("tctb_jtgz_rules", filterKey);
            if(menuFilterEnum != null){
                qFilter = menuFilterEnum.getFilter();
            }
        }
        //附加税（费）左侧主菜单
        String filterFjsf = getView().getFormShowParameter().getCustomParam("filterFjsf");
        if (StringUtils.isNotEmpty(filterFjsf)){
            QFilter filter_fjsf = new QFilter("taxtype", "in", Arrays.asList(6L,19L,20L));
            filter_fjsf = filter_fjsf.and(new QFilter("name", "like", "%" + filterFjsf + "%"));
            // The name search is OR-ed with the menu filter, not AND-ed, so with both parameters
            // set the list shows rows matching either one.
            qFilter = qFilter == null ? filter_fjsf : qFilter.or(filter_fjsf);
        }
        if(qFilter!=null)
            e.setCustomQFilters(Collections.singletonList(qFilter));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("specified_sharing".equalsIgnoreCase(operateKey)) {
            // Each primary key is turned into a Long through toString, so a non-numeric key would
            // throw NumberFormatException.
            List<Long> ids = Stream.of(args.getListSelectedData().getPrimaryKeyValues()).map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
            DynamicObject[] plans = ProvisionRuleBusiness.queryProvisionRuleByIds(ids);
            for (DynamicObject plan : plans) {
                // Any enable value other than "1", including null, blocks the operation. The first
                // such rule shows the tip and cancels, and the rest are not checked.
                if (!StringUtil.equalsIgnoreCase(plan.getString("enable"), "1")) {
                    getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "ProvistonPlanListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // The picker opens only when the operation succeeded, so a cancel in beforeDoOperation
        // keeps it closed.
        if ("specified_sharing".equalsIgnoreCase(event.getOperateKey()) && event.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tctb_jtgz_shareplan", true);
            // This action id must match the one checked in closedCallBack, or the returned
            // selection is ignored.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "specified_sharing"));
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specified_sharing")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // If the picker returns anything other than a row collection, such as null when it
            // closes without a selection, nothing is shared.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                List<Long> sharePlanIds = returnDataRows.stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                // Rule ids are read from the list's selection at the time the picker closes, not
                // kept from beforeDoOperation.
                List<Long> ids = getSelectedRows().stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                OperationResult operationResult = ProvisionRuleBusiness.specifiedSharing(sharePlanIds, ids);
                if (operationResult.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "ProvistonPlanListPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                } else {
                    // On failure, the full operation result is shown under the localized operation
                    // name instead of a single tip.
                    String operName = ResManager.loadKDString("指定共享方案", "ProvistonPlanListPlugin_4", "taxc-tctb-formplugin", new Object[0]);
                    getView().showOperationResult(operationResult, operName);
                }
            }
        }
    }
}

/*
 * Guards submit and audit from the license application list and adds a per-entry unified social
 * credit code to the listed rows. Before either operation, the selected bills are re-queried. A
 * selection whose entries mix apply statuses is rejected. Otherwise the operation is cancelled
 * once to show a confirmation that counts authorisation and cancellation entries, and
 * confirmCallBack re-invokes it with the afterconfirm flag. The list's data provider is replaced
 * so that each page of rows is enriched with the code from the license each entry points to.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyService;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseService;

import org.apache.commons.collections.CollectionUtils;

public class LicenseApplyListPlugin extends AbstractListPlugin {



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equalsIgnoreCase(operationKey) || "audit".equalsIgnoreCase(operationKey)) {
            // Entries from every selected bill are pooled before grouping, so the status check
            // spans the whole selection.
            DynamicObject[] coll = TaxcLicenseApplyService.queryTaxLicenseApplyByIds(this.getSelectedIds());
            Map<String, List<DynamicObject>> groupMap = Stream.of(coll)
                    .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.groupingBy(entry -> entry.getString("applystatus")));
            // More than one key means the selection mixes apply statuses; an empty selection
            // yields no groups and passes this check.
            if (groupMap.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择相同申请状态的数据执行此操作。", "LicenseApplyListPlugin_4", "taxc-tctb-formplugin"));
                args.setCancel(true);
                return;
            }
            // Present only on the retry issued by confirmCallBack, so the first attempt is
            // cancelled after opening the dialog.
            boolean isAfterConfirm = operate.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
            if (!isAfterConfirm) {
                showConfirm(operationKey);
                args.setCancel(true);
                return;
            }
        }
    }

    protected void showConfirm(String operationKey) {
        // The operation key is the callback id, which confirmCallBack uses to pick the operation
        // to re-run.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operationKey, this);
        getView().showConfirm(getConfirmMsg(operationKey), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // A non-Yes answer re-invokes nothing, so the cancelled operation is simply dropped.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if ("submit".equalsIgnoreCase(e.getCallBackId()) && isOK) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            getView().invokeOperation("submit", operateOption);
        } else if ("audit".equalsIgnoreCase(e.getCallBackId()) && isOK) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            getView().invokeOperation("audit", operateOption);
        }
    }


    protected String getConfirmMsg(String operationKey) {
        // only count bills whose status matches the operation: saved bills for submit, submitted bills for audit
        DynamicObject[] coll = TaxcLicenseApplyService.queryTaxLicenseApplyByIds(this.getSelectedIds());
        // Every key other than submit selects status B, not only audit.
        String billStatus = "submit".equalsIgnoreCase(operationKey) ? "A" : "B";
        Map<String, List<DynamicObject>> groupMap = Stream.of(coll)
                .filter(obj -> billStatus.equalsIgnoreCase(obj.getString("billstatus")))
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.groupingBy(entry -> entry.getString("applystatus")));
        // Example: five A entries and no B entries yield only the authorisation sentence with 5,
        // followed by the question.
        List<DynamicObject> applyList = groupMap.getOrDefault("A", new ArrayList<>(1));
        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));

        StringBuilder msg = new StringBuilder();
        if (applyList.size() > 0) {
            msg.append(String.format(ResManager.loadKDString("审批申请单中有%s个税号申请授权，授权后将无法修改税号，请确保税号的准确性。", "LicenseApplyListPlugin_0", "taxc-tctb-formplugin")
                    , applyList.size()));
        }

        if (cancelList.size() > 0) {
            // The line break is added only when an authorisation sentence comes before the
            // cancellation one.
            if (msg.length() > 0) {
                msg.append("\r\n");
            }
            msg.append(String.format(ResManager.loadKDString("审批申请单中有%s个税号申请注销，注销后将导致无法使用税务云的所有功能，且无法恢复。", "LicenseApplyListPlugin_1", "taxc-tctb-formplugin")
                    , cancelList.size()));
        }

        if ("submit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要提交吗？", "LicenseApplyListPlugin_2", "taxc-tctb-formplugin"));
        } else if ("audit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("请确定是否要审核通过。", "LicenseApplyListPlugin_3", "taxc-tctb-formplugin"));
        }
        return msg.toString();

    }

    /**
     * Each selected row's primary key is cast to Long, so the list must be keyed by long ids; an
     * empty selection gives an empty list.
     */
    protected List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>(10);
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        for (ListSelectedRow listRow : listSelectedRowCollection) {
            ids.add((Long) listRow.getPrimaryKeyValue());
        }
        return ids;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the list fetches goes through this override, so the enrichment below runs
        // once per page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection datas = super.getData(start, limit);
                // An empty page returns early, which also avoids querying with an empty id list.
                if (CollectionUtils.isEmpty(datas)) {
                    return datas;
                }
               List<Long> ids =  datas.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                DynamicObject[] dynamicObjects = TaxcLicenseApplyService.queryTaxLicenseApplyByIds(ids);
                // Maps each entry row's id to the license id it references, across all bills on
                // the page.
                Map<Long,Long> licMaps =  Arrays.stream(dynamicObjects).map(row -> row.getDynamicObjectCollection("entryentity")).flatMap(entries -> entries.stream())
                        .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getLong("licenseid")));

                DynamicObject[]  coll = TaxcLicenseService.queryTaxLicenseByIds(new ArrayList<>(licMaps.values()));
                // Maps license id to its unified social credit code, which completes the chain
                // from entry id to license id to code.
                Map<Long, String> map = Stream.of(coll)
                        .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("unifiedsocialcode")));
                DynamicObjectType dot = datas.getDynamicObjectType();
                // The column is added to the row type at run time so the set call below has a
                // property to write to; its default is an empty string.
                DynamicSimpleProperty codeProperty =
                        new DynamicSimpleProperty("entryentity.unifiedsocialcode", String.class, "");
                dot.addProperty(codeProperty);
                // Each list row is resolved through its entry id; a row whose license is not found
                // gets a null code.
                datas.forEach(data -> {
                    data.set("entryentity.unifiedsocialcode", map.get(licMaps.get(data.getLong("entryentity.id"))));
                });
                return datas;
            }
        });

    }
}

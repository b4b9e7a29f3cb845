/*
 * Fills and guards the entry grid of a license application bill. On a new bill, initEntries builds
 * one entry row per license id passed in by the opening form. On loading a saved bill,
 * innerLoadData refreshes each row's unified social credit code from the license records, falling
 * back to the organisation's code for the mainland tax system. Submit and audit each run twice:
 * the first pass is cancelled to show a summary confirmation, and confirmCallBack re-invokes the
 * operation with the afterconfirm flag so the second pass goes through.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyService;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseService;

public class LicenseApplyEditPlugin extends AbstractBillPlugIn {



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntries();
    }



    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        innerLoadData();
        // The setValue calls in innerLoadData change the model, so the changed flag is reset
        // afterwards to keep the refreshed codes from counting as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equalsIgnoreCase(operationKey) || "audit".equalsIgnoreCase(operationKey)) {
            // The flag is present only when the operation was re-invoked by confirmCallBack, so a
            // first submit or audit always stops here with a dialog, and only the retry passes.
            boolean isAfterConfirm = operate.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
            if (!isAfterConfirm) {
                showConfirms(operationKey);
                // Without cancelling, the operation would run before the user has answered the
                // dialog.
                args.setCancel(true);
                return;
            }
        }
    }

    protected void showConfirms(String operationKey) {
        // The operation key doubles as the callback id, which is how confirmCallBack knows which
        // operation to re-run.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operationKey, this);
        getView().showConfirm(getConfirmMsg(operationKey), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any answer other than Yes falls through both branches, leaving the original operation
        // cancelled.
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

    protected void innerLoadData() {
        DynamicObjectCollection entries = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        List<Long> ids = new ArrayList<Long>(10);
        for (DynamicObject dyn : entries) {
            Long id = dyn.getLong("licenseid");
            ids.add(id);
        }
        QFilter q = new QFilter("id", "in", ids);
        DynamicObjectCollection licenseDyns =
                QueryServiceHelper.query("tctb_license_from", "id,unifiedsocialcode,taxsys", new QFilter[]{q});
        // Keyed by the id as a string so it can be matched against entry.getString("licenseid")
        // below.
        Map<String, String> licidWithNsrsbh = new HashMap<>(8);
        for (DynamicObject licDyn : licenseDyns) {
            licidWithNsrsbh.put(licDyn.getString("id"), licDyn.getString("unifiedsocialcode"));
        }
        List<Long> orgIds =
                entries.stream().map(v -> v.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> orgMap = TaxcLicenseApplyService.getOrgMap(orgIds);

        int size = entries.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entries.get(i);
            Long orgId = entry.getLong("org.id");
            String licId = entry.getString("licenseid");
            String nsrsbh = licidWithNsrsbh.get(licId);
            Long taxsysId = entry.getLong("taxsys.id");
            // A non-empty code on the license wins; otherwise only entries of the mainland tax
            // system fall back to the organisation's code, and other rows keep the value they
            // already hold.
            if (StringUtils.isNotEmpty(nsrsbh)) {
                getModel().setValue("unifiedsocialcode", nsrsbh, i);
            } else if (TaxationSysEnum.CHAIN_MAINLAND.getId().longValue() == taxsysId.longValue()) {
                if (orgMap.get(orgId) != null) {
                    getModel().setValue("unifiedsocialcode", orgMap.get(orgId).getString("unifiedsocialcode"), i);
                }
            }
        }

    }

    protected void initEntries() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // ids and groupid are custom parameters supplied by the form that opened this bill;
        // groupid arrives as a string and is parsed to a long below.
        List<Long> ids = (List<Long>) showParameter.getCustomParam("ids");
        String groupid = (String) showParameter.getCustomParam("groupid");
        // If either is missing, the bill gets no entries and only a message is shown.
        if (ObjectUtils.isEmpty(ids) || StringUtils.isEmpty(groupid)) {
            this.getView().showMessage(ResManager.loadKDString("初始化分录失败，请检查数据", "LicenseApplyEditPlugin_0", "taxc-tctb-formplugin"));
            return;
        }
        DynamicObject group = TaxcLicenseService.queryTaxLicenseGroupById(Long.parseLong(groupid));

        DynamicObject[] coll = TaxcLicenseService.queryTaxLicenseByIds(ids);
        // The returned row indexes also serve as positions in coll, so this relies on the new rows
        // being numbered from 0 in the same order as the queried licenses.
        int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentity", coll.length);
        DynamicObject license = null;
        for (int index : newEntryRow) {
            license = coll[index];
            String nsrsbh = license.getString("unifiedsocialcode");
            getModel().setValue("org", license.getDynamicObject("orgid"), index);
            getModel().setValue("unifiedsocialcode", nsrsbh, index);
            // The license status is translated into the apply status that getConfirmMsg later
            // counts.
            getModel().setValue("applystatus", getApplyStatus(license.getString("licensestatus")), index);
            getModel().setValue("group", group, index);
            getModel().setValue("licenseid", license.getLong("id"), index);
            getModel().setValue("taxsys", license.getLong("taxsys.id"), index);
        }
    }



    protected String getConfirmMsg(String operationKey) {
        DynamicObject obj = getModel().getDataEntity(true);
        // Entries are bucketed by apply status, with A counted as an authorisation request and B
        // as a cancellation; other statuses add nothing to the message.
        Map<String, List<DynamicObject>> groupMap = obj.getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.groupingBy(entry -> entry.getString("applystatus")));
        List<DynamicObject> applyList = groupMap.getOrDefault("A", new ArrayList<>(1));
        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));
        StringBuilder msg = new StringBuilder();
        if (applyList.size() > 0) {
            msg.append(String.format(ResManager.loadKDString("审批申请单中有%s个税号申请授权，授权后将无法修改税号，请确保税号的准确性。", "LicenseApplyEditPlugin_1", "taxc-tctb-formplugin")
                    , applyList.size()));
        }

        // Example: two A rows and one B row give the authorisation sentence with 2, a CRLF, and
        // the cancellation sentence with 1, followed by the question.
        if (cancelList.size() > 0) {
            if (msg.length() > 0) {
                msg.append("\r\n");
            }
            msg.append(String.format(ResManager.loadKDString("本次审批将注销{%s}个税号，注销后对应税制相关功能将无法使用且不可恢复，", "LicenseApplyEditPlugin_5", "taxc-tctb-formplugin")
                    , cancelList.size()));
        }

        // The question is appended straight after any summary; an operation other than submit or
        // audit gets no question.
        if ("submit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("确定要提交吗？", "LicenseApplyEditPlugin_3", "taxc-tctb-formplugin"));
        } else if ("audit".equalsIgnoreCase(operationKey)) {
            msg.append(ResManager.loadKDString("请确定是否要审核通过。", "LicenseApplyEditPlugin_4", "taxc-tctb-formplugin"));
        }
        return msg.toString();
    }


    /**
     * B stays B, and anything else, including A, null or an unknown code, becomes A.
     */
    public static String getApplyStatus(String licensestatus) {
        String applystatus = "A";
        if ("A".equals(licensestatus)) {
            applystatus = "A";
        } else if ("B".equals(licensestatus)) {
            applystatus = "B";
        }
        return applystatus;
    }



}

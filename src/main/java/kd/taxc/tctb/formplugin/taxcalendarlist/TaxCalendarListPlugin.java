/*
 * List page plugin for tax calendar lists that trims the filter panel and runs the generate flow.
 * After the generate operation it opens a modal form with a close callback tagged with the same
 * key. When that form returns data, the chosen tax years and the calendar years of the two dates
 * are checked against existing lists. If none are found, the years go to the business layer to
 * generate new lists. The outcome is shown as a notification, and the list refreshes only on
 * success.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.taxc.tctb.business.taxcalendarlist.TaxCalendarListBusiness;

public class TaxCalendarListPlugin extends AbstractListPlugin {

    private static final String OPERATE_GENERATE = "generate";

    /**
     * 过滤条件初始化
     *
     * @param args 事件对象
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //隐藏不需要的过滤字段
        List<String> hideList = Arrays.asList(
                "createtime",
                "billstatus",
                "creator.number",
                "modifier.number",
                "auditor.number",
                "auditor.name",
                "auditdate"
        );

        // The same hide list is applied to the scheme, common and fast filters, so the fields
        // appear in none of the three panels.
        args.getSchemeFilterColumns().removeIf(f -> hideList.contains(f.getFieldName()));
        args.getCommonFilterColumns().removeIf(f -> hideList.contains(f.getFieldName()));
        args.getFastFilterColumns().removeIf(f -> hideList.contains(f.getFieldName()));
    }

    /**
     * 操作执行后事件
     *
     * @param args 事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OPERATE_GENERATE.equals(operateKey)) {
            // This action id ties the dialog to the branch in closedCallBack, so both must use the
            // same key.
            CloseCallBack closeCallBack = new CloseCallBack(this, OPERATE_GENERATE);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tctb_taxcalendar_generate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    /**
     * 关闭回调事件
     *
     * @param event 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (OPERATE_GENERATE.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // Null return data, as when the dialog closes without returning anything, ends the
            // flow with no message.
            if (returnData == null) {
                return;
            }
            //纳税年度
            List<DynamicObject> taxyears = (List<DynamicObject>) returnData.get("taxyear");
            // Each returned row is replaced by the object held at its property index 1, so the
            // query and generation receive those objects rather than the rows.
            taxyears = taxyears.stream().map(object -> (DynamicObject) object.get(1)).collect(Collectors.toList());
            //征期开始日期
            Date yearstart = (Date) returnData.get("yearstart");
            //征期结束日期
            Date yearend = (Date) returnData.get("yearend");
            // Date.getYear counts from 1900, so a value of 124 becomes 124 + 1900 = 2024. From
            // here on only the years are used, and month and day are dropped.
            int startyearInt = yearstart.getYear() + 1900;
            int endyearInt = yearend.getYear() + 1900;

            DynamicObject[] systemCalendarListDatas = TaxCalendarListBusiness.queryTaxCalendarListByYearAndTaxYear(taxyears, startyearInt, endyearInt);
            // Any list returned by the query blocks generation for the whole request, not just for
            // the overlapping part.
            if (systemCalendarListDatas != null && systemCalendarListDatas.length > 0) {
                //系统中已生成相同纳税期间和年份的税务日历清单，不能重复生成
                this.getView().showErrorNotification(ResManager.loadKDString("系统中已生成相同纳税期间和年份的税务日历清单，不能重复生成。", "TaxCalendarListPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> generateResultMap = TaxCalendarListBusiness.generateTaxcalendarlistData(taxyears, startyearInt, endyearInt);

            // The result map must carry isSuccess as a non-null Boolean, because unboxing a
            // missing value throws a NullPointerException.
            boolean isSuccess = (boolean) generateResultMap.get("isSuccess");
            String message = (String) generateResultMap.get("message");
            if (isSuccess) {
                this.getView().showSuccessNotification(message);
                // Refreshing shows the newly generated lists, and the cast relies on this plugin's
                // view being a ListView.
                ListView listview = (ListView) this.getView();
                listview.refresh();
            } else {
                this.getView().showErrorNotification(message);
            }


        }
    }
}

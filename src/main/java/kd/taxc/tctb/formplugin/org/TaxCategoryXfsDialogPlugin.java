/*
 * Lets a user edit one row of a parent form's tax grid together with that row's list of
 * consumption-tax items, each with a date range, in a dialog. When the dialog is created it copies
 * the parent row's header values and the parent's "xfsentity" rows into its own "entryentity"
 * grid. After a successful submit it checks every row's dates, and only if all of them pass does
 * it write the values back over the parent row at the same index. Field edits and row deletions
 * set a "taxtypechange" flag in this page cache, and after submit that flag adds "xfs" to the
 * parent page cache's comma-separated list. The taxpoint picker only offers the tax points listed
 * on the selected item rate.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 消费税税目信息表单插件
 */
public class TaxCategoryXfsDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the F7 listener is what makes beforeF7Select run for the
        // taxpoint field, so that picker's filtering depends on this line.
        BasedataEdit taxPointEdit = this.getControl("taxpoint");
        taxPointEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter is compared as the string "true", and a match hides four toolbar
        // items.
        String isForbidden = getView().getFormShowParameter().getCustomParam("isForbidden");
        if ("true".equals(isForbidden)) {
            getView().setVisible(Boolean.FALSE, "advconbaritemap2", "advconbaritemap3", "advconbaritemap", "advconbaritemap1");
        }
        // index is the parent grid row this dialog edits, and every parent read below uses it.
        // Without it the dialog opens empty.
        Integer index = getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            IDataModel parentModel = getView().getParentView().getModel();
            getModel().setValue("taxtype", parentModel.getValue("taxtype", index));
            getModel().setValue("enablegroup", parentModel.getValue("enable", index));
            Object deadlineValue = parentModel.getValue("deadline", index);
            String deadline = deadlineValue == null ? null : String.valueOf(deadlineValue);
            // A null or blank parent deadline defaults to "aysb", the same code the submit checks
            // treat as monthly.
            if (StringUtils.isBlank(deadline)) {
                deadline = "aysb";
            }
            getModel().setValue("deadline", deadline);
            //获取当前父页面的表格数据
            DynamicObjectCollection entryEntity = parentModel.getEntryEntity("xfsentity");
            if(entryEntity.size()>0){
                // The new dialog grid starts empty, so the returned row numbers run from 0 to n-1
                // and can index the parent collection directly.
                int[] rows = getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
                for (int row : rows) {
                    getModel().setValue("xfstaxitemrate", entryEntity.get(row).get("xfstaxitemrate"), row);
                    getModel().setValue("taxpoint", entryEntity.get(row).get("taxpoint"), row);
                    getModel().setValue("startdate", entryEntity.get(row).get("xfsstartdate"), row);
                    getModel().setValue("enddate", entryEntity.get(row).get("xfsenddate"), row);
                    getModel().setValue("xfsperiod", entryEntity.get(row).get("xfsperiod"), row);
                    // An empty datasource becomes "2" when copied in, and the write-back on submit
                    // applies the same default.
                    getModel().setValue("datasource", ObjectUtils.isNotEmpty(entryEntity.get(row).get("datasource"))? entryEntity.get(row).get("datasource") :"2",row);
                }
            }
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Validation and write-back run only for the submit operation and only when it succeeded,
        // so other operations leave the parent untouched.
        if (args.getOperateKey().equals("submit") && args.getOperationResult().isSuccess()) {
            IDataModel parentModel = getView().getParentView().getModel();
            Integer index = getView().getFormShowParameter().getCustomParam("index");
            if (index != null) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                //启用时至少需要一条税目信息
                String enable = (String)getModel().getValue("enablegroup");
                // When enablegroup is "1", an empty grid is rejected and the dialog stays open.
                if("1".equals(enable)){
                    if(entryEntity.size() == 0){
                        getView().showErrorNotification(ResManager.loadKDString("至少有一条税目信息。", "TaxCategoryXfsDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                        return ;
                    }
                }
                if (entryEntity.size() > 0) {
                    // Groups the date ranges already accepted by rate id, so that overlap and
                    // continuity are judged per item rather than across the whole grid.
                    Map<String, List<ImmutablePair<Date, Date>>> xfstaxitemrateMap = new HashMap<>(16);
                    for (DynamicObject dynamicObject : entryEntity) {
                        String rateId = dynamicObject.getString("xfstaxitemrate.id");
                        if (!xfstaxitemrateMap.containsKey(rateId)) {
                            xfstaxitemrateMap.put(rateId, new ArrayList<>());
                        }
                        Date startDate = dynamicObject.getDate("startdate");//有效期起
                        Date endDate = dynamicObject.getDate("enddate");//有效期止
                        String xfsperiod = dynamicObject.getString("xfsperiod");
                        // A row with a blank period or no start date falls to the else branch,
                        // which returns without a message, so nothing is written back and the
                        // dialog is not closed.
                        if(!StringUtils.isBlank(xfsperiod) && !ObjectUtils.isEmpty(startDate)){
                            if (ObjectUtils.isNotEmpty(endDate) && startDate.compareTo(endDate) > 0) {
                                getView().showErrorNotification(ResManager.loadKDString("有效期起的时间不能大于有效期止的时间。", "TaxCategoryXfsDialogPlugin_7", "taxc-tctb-formplugin", new Object[0]));
                                return;
                            }
                            // For "aysb" the start must be the first day of its month. A start on
                            // the 15th formats differently from its month's first day and is
                            // rejected.
                            if ("aysb".equals(xfsperiod)) {
                                if (!DateUtils.format(DateUtils.getFirstDateOfMonth(startDate), "yyyy-MM-dd").equals(DateUtils.format(startDate, "yyyy-MM-dd"))) {
                                    getView().showErrorNotification(ResManager.loadKDString("有效期起必须为月的第一天。", "TaxCategoryXfsDialogPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                                    return;
                                }
                                // The end may be empty; otherwise it must be the last day of its
                                // month. The end-before-start test repeats the earlier check.
                                if (ObjectUtils.isNotEmpty(endDate) && (!DateUtils.format(DateUtils.getLastDateOfMonth(endDate), "yyyy-MM-dd").equals(DateUtils.format(endDate, "yyyy-MM-dd")) || endDate.getTime() < startDate.getTime())) {
                                    getView().showErrorNotification(ResManager.loadKDString("有效期止必须是月的最后一天或为空。", "TaxCategoryXfsDialogPlugin_8", "taxc-tctb-formplugin", new Object[0]));
                                    return;
                                }
                            }
                            // Same rules as above with quarter boundaries for "ajsb". Other period
                            // codes skip both boundary checks but still go through the overlap and
                            // continuity checks.
                            if ("ajsb".equals(xfsperiod)) {
                                if (!DateUtils.format(DateUtils.getFirstDateOfSeason(startDate), "yyyy-MM-dd").equals(DateUtils.format(startDate, "yyyy-MM-dd"))) {
                                    getView().showErrorNotification(ResManager.loadKDString("有效期起必须为季度的第一天。", "TaxCategoryXfsDialogPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                                    return;
                                }
                                if (ObjectUtils.isNotEmpty(endDate) && (!DateUtils.format(DateUtils.getLastDateOfSeason(endDate), "yyyy-MM-dd").equals(DateUtils.format(endDate, "yyyy-MM-dd")) || endDate.getTime() < startDate.getTime())) {
                                    getView().showErrorNotification(ResManager.loadKDString("有效期止必须是季度的最后一天或为空。", "TaxCategoryXfsDialogPlugin_4", "taxc-tctb-formplugin", new Object[0]));
                                    return;
                                }
                            }
                            List<ImmutablePair<Date, Date>> immutablePairList = xfstaxitemrateMap.get(rateId);
                            if (ObjectUtils.isNotEmpty(immutablePairList)) {
                                for (ImmutablePair<Date, Date> immutablePair : immutablePairList) {
                                    // Each earlier range of the same rate id is compared with this
                                    // row, and any non-empty intersection rejects the submit
                                    // before this range is added.
                                    Date[] intersectionDate = DateUtils.getIntersectionDate(immutablePair.getLeft(), immutablePair.getRight(), startDate, endDate);
                                    if (ObjectUtils.isNotEmpty(intersectionDate)) {
                                        getView().showErrorNotification(ResManager.loadKDString("同一税目，存在多条数据时，有效期需要连续且不存在交集。", "TaxCategoryXfsDialogPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                                        return;
                                    }
                                }
                            }
                            // The list exists because it is created above. Continuity is checked
                            // at the last row, over every item's ranges, and checkContinuity sorts
                            // them in place, so row order in the grid does not matter.
                            immutablePairList.add(new ImmutablePair<>(startDate, endDate));
                            // The last row is found by reference identity. Only then is every
                            // rate's full list passed to checkContinuity, because earlier rows
                            // cannot see ranges that come after them.
                            if(dynamicObject == entryEntity.get(entryEntity.size() - 1) && !xfstaxitemrateMap.values().stream().allMatch(TaxCategoryXfsDialogPlugin::checkContinuity)){
                                getView().showErrorNotification(ResManager.loadKDString("同一税目，存在多条数据时，有效期需要连续且不存在交集。", "TaxCategoryXfsDialogPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                                return;
                            }
                        }else {
                            return;
                        }
                    }
                    // Header values and the parent rows are written only after every row has passed.
                    // Parent and dialog rows then share the same indexes, starting at 0.
                    parentModel.setValue("taxtype", getModel().getValue("taxtype"), index);
                    parentModel.setValue("enable", getModel().getValue("enablegroup"), index);
                    parentModel.setValue("deadline", getModel().getValue("deadline"), index);
                    // All parent rows are cleared and rebuilt to the dialog's row count, so parent
                    // rows the user deleted in the dialog disappear from the parent as well.
                    parentModel.deleteEntryData("xfsentity");
                    int[] rows = parentModel.batchCreateNewEntryRow("xfsentity", entryEntity.size());
                    for (int row : rows) {
                        parentModel.setValue("xfstaxitemrate", entryEntity.get(row).get("xfstaxitemrate"), row);
                        parentModel.setValue("taxpoint", entryEntity.get(row).get("taxpoint"), row);
                        parentModel.setValue("xfsstartdate", entryEntity.get(row).get("startdate"), row);
                        parentModel.setValue("xfsenddate", entryEntity.get(row).get("enddate"), row);
                        parentModel.setValue("xfsperiod", entryEntity.get(row).get("xfsperiod"), row);
                        parentModel.setValue("datasource", ObjectUtils.isNotEmpty(entryEntity.get(row).get("datasource"))? entryEntity.get(row).get("datasource") :"2",row);
                    }
                } else {
                    // With no dialog rows only the three header values are copied, and the
                    // parent's existing xfsentity rows are left as they were.
                    parentModel.setValue("taxtype", getModel().getValue("taxtype"), index);
                    parentModel.setValue("enable", getModel().getValue("enablegroup"), index);
                    parentModel.setValue("deadline", getModel().getValue("deadline"), index);
                }
            }

            // The flag comes from this dialog's cache, but the merge is written to the parent's
            // cache. "xfs" is appended only when the text does not already contain it, so "vat"
            // becomes "vat,xfs" and a second submit leaves it unchanged.
            if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get("taxtypechange"))){
                IPageCache parentPageCahce = getView().getParentView().getPageCache();
                String taxtypechange = parentPageCahce.get("taxtypechange");
                if(EmptyCheckUtils.isEmpty(taxtypechange)){
                    taxtypechange = "xfs";
                }else{
                    if(taxtypechange.indexOf("xfs")<0){
                        taxtypechange = taxtypechange+','+"xfs";
                    }
                }
                parentPageCahce.put("taxtypechange",taxtypechange);
            }
            // Closing happens after any successful submit that was not rejected above, including
            // when no index was passed.
            getView().close();
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When an item rate is picked, its rate entry is reloaded with only the taxpoint field. If
        // that field has values, the first one alone is put into taxpoint as a one-element
        // collection.
        if (e.getProperty().getName().equals("xfstaxitemrate")) {
            Object obj = getModel().getValue("xfstaxitemrate");
            if (obj != null) {
                DynamicObject dynamicObject = (DynamicObject) obj;
                QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong("id"));
                DynamicObject rateEntry = BusinessDataServiceHelper.loadSingle("tpo_tcct_taxrateentry", "id,taxpoint", new QFilter[]{qFilter});
                if (rateEntry != null) {
                    DynamicObjectCollection dynamicObjectCollection = rateEntry.getDynamicObjectCollection("taxpoint");
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                        dynamicObjects.add(dynamicObjectCollection.get(0));
                        getModel().setValue("taxpoint", dynamicObjects);
                    }
                }
            }
        }
        // Reads the entity type of the first change-set item, so a change to any field of a grid
        // row counts as a change in "entryentity".
        String name = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
        // Besides grid rows, only enablegroup and deadline set the flag that afterDoOperation
        // later pushes to the parent.
        if("enablegroup".equals(e.getProperty().getName()) || "deadline".equalsIgnoreCase(e.getProperty().getName()) || "entryentity".equalsIgnoreCase(name)){
            this.getPageCache().put("taxtypechange","xfs");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The picker is cancelled with a message until a rate is chosen, because the filter below
        // is built from that rate's tax points.
        if (beforeF7SelectEvent.getProperty().getName().equals("taxpoint")) {

            //获取当前选中的消费税率
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("xfstaxitemrate");
            if (dynamicObject == null) {
                beforeF7SelectEvent.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请先选择税目。", "TaxCategoryXfsDialogPlugin_6", "taxc-tctb-formplugin", new Object[0]));
                return;
            }

            //获取，此消费税率单据中的税目，并转存list
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dynamicObject.get("taxpoint");
            List<String> taxPointNumbers = new ArrayList<>();
            dynamicObjectCollection.stream().forEach(o -> {
                // Each element of the rate's taxpoint collection holds the referenced tax point
                // under "fbasedataid", and its "number" is collected.
                DynamicObject basedata = o.getDynamicObject("fbasedataid");
                taxPointNumbers.add((String) basedata.get("number"));
            });

            //按税目编码过滤可选的税目
            QFilter qfilter = new QFilter("number", "in", taxPointNumbers);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qfilter);
        }
    }

    /**
     * 删除前事件，标记税种已变更
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Deleting any row sets the same flag as an edit, so a submit after only deletions still
        // updates the parent cache.
        this.getPageCache().put("taxtypechange","xfs");
    }

    /**
     * Returns true for a null or empty list and for a single range. Otherwise it sorts the
     * caller's list in place by start date and requires each range to end exactly one day before
     * the next one starts. A range ending on the 31st followed by one starting on the 1st of the
     * next month passes, while a one-day gap fails. An empty end on any range except the last
     * returns false. Dates are compared with equals, so the time of day must match as well.
     */
    public static boolean checkContinuity(List<ImmutablePair<Date, Date>> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return true;
        }

        Collections.sort(ranges, Comparator.comparing(ImmutablePair::getLeft));

        for (int i = 0; i < ranges.size() - 1; i++) {
            Date end = ranges.get(i).getRight();
            if(ObjectUtils.isEmpty(end) && i<=ranges.size()-2){
                return false;
            }
            Date nextStart = ranges.get(i + 1).getLeft();

            if (!DateUtils.addDay(end,1).equals(nextStart)) {
                return false;
            }
        }

        return true;
    }
}

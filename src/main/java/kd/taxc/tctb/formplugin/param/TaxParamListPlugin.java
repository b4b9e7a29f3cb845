/*
 * Keeps the tax parameter rows of the tctb_taxparam entity in step with the application parameters
 * of the enabled TAXC-cloud apps, and starts change applications for the rows a user selects. When
 * the filter is first set up, when a search is run and when the list is refreshed, organization
 * ids are worked out and passed to lockDrainData. That method takes a distributed lock for each
 * organization and calls drainData, which copies each app's cached parameter values into
 * tctb_taxparam rows. getTaxcParamAppIDs supplies the app ids, form ids and app numbers that
 * drainData, the tree filter and the app F7 filter all use. The create-apply operation is checked
 * in beforeDoOperation and again in afterDoOperation before the application bill form is opened.
 */
package kd.taxc.tctb.formplugin.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.param.ParamUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.ParamEnum;
import kd.taxc.tctb.business.param.ParamBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Of the overridden hooks, setFilter and beforeCreateListColumns are the only ones that do not
 * call the base method first.
 */
public class TaxParamListPlugin extends TemplateTreePlugin {
    /**
     * Entity that drainData writes to, and in which it looks for an existing row by org, group and
     * paramkey.
     */
    private static final String TAXC_TAXPARAM = "tctb_taxparam";
    private static final String GROUP = "group";
    private static final String PARAMKEY = "paramkey";

    private static Log logger = LogFactory.getLog(TaxParamListPlugin.class);

    @Override
    public void initTreeToolbar(EventObject e) {
        // The base toolbar is built first, then its new, edit and delete buttons are hidden.
        super.initTreeToolbar(e);
        getView().setVisible(false, "btnnew");
        getView().setVisible(false, "btnedit");
        getView().setVisible(false, "btndel");
    }

    /**
     * 仅显示有税务参数的树节点
     *
     * @param e
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel tree = (TreeListModel) e.getSource();
        // Narrows the tree to the app ids that have an enabled parameter console row, read from
        // the taxcParamAppIDs key.
        tree.getTreeFilter().add(new QFilter("id", "in", getTaxcParamAppIDs().get("taxcParamAppIDs")));
    }

    /**
     * Replaces the custom filters with one combined filter.
     */
    public void setFilter(SetFilterEvent e) {
        //隐藏指定应用下的importisaudit参数
        QFilter filter = new QFilter(GROUP, "!=", "/RFP+MBMR+I6").or(new QFilter(PARAMKEY, "!=", "importisaudit"));
        // When a main-org filter is present, only the first org id in its value list is used to
        // hide parameters already in unaudited applications.
        if (!EmptyCheckUtils.isEmpty(e.getMainOrgQFilter())) {
            List<Long> orgid = (ArrayList<Long>) (e.getMainOrgQFilter().getValue());
            //隐藏申请单中已存在的参数
            List<Long> idInApply = getIdInApply(orgid.get(0));
            if (!EmptyCheckUtils.isEmpty(idInApply)) {
                QFilter notInApply = new QFilter("id", "not in", idInApply);
                filter = filter.and(notInApply);
            }
        }
        List<QFilter> custom = new ArrayList<>();
        custom.add(filter);
        e.setCustomQFilters(custom);
    }

    /**
     * 设置过滤条件初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The default org is the login org unless the form was opened with the tamBaseInitOrg
        // custom param, which is parsed as a long.
        long userDefaultOrgID = RequestContext.get().getOrgId();
        Object tamBaseInitOrg = this.getView().getFormShowParameter().getCustomParam("tamBaseInitOrg");
        if (ObjectUtils.isNotEmpty(tamBaseInitOrg)) {
            userDefaultOrgID = Long.parseLong(String.valueOf(tamBaseInitOrg));
        }
        // The first common filter column gets the default org id as a string.
        args.getCommonFilterColumns().get(0).setDefaultValue(String.valueOf(userDefaultOrgID));

        // Syncs the default org's parameters before the list loads, so the rows match the current
        // app parameter values.
        List<Long> orgids = new ArrayList<>(12);
        orgids.add(userDefaultOrgID);
        lockDrainData(orgids);
    }

    /**
     * 过滤条件查询按钮点击
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // When the list is opened from the tctb_taxparam_plan form, searching runs no sync.
        if(StringUtil.equalsIgnoreCase(this.getView().getFormShowParameter().getParentFormId(), "tctb_taxparam_plan")){
            return;
        }
        // 组织id
        Object orgid = args.getSearchClickEvent().getFilterValue("org.id");
        List<Long> orgids = new ArrayList<>(12);
        // The org.id filter value may be a list or a single value, and both become Long values
        // through toLong.
        if (ObjectUtils.isNotEmpty(orgid)) {
            //用户选择的组织
            if (orgid instanceof List) {
                orgids = ((List<?>) orgid).stream().map(kd.taxc.bdtaxr.common.utils.ObjectUtils::toLong).collect(Collectors.toList());
            } else {
                orgids.add(kd.taxc.bdtaxr.common.utils.ObjectUtils.toLong(orgid));
            }
            logger.info("TaxParamListPlugin.filterContainerSearchClick,orgid:{}",orgid);
        }

        // With no org id chosen, orgs are resolved from the org.name rows of the scheme filter; if
        // none of them adds a condition, the login org is used.
        if (EmptyCheckUtils.isEmpty(orgids)) {
            //组织名称
            List<QFilter> orgFilters = new ArrayList<>();
            Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
            if (filterValues != null) {
                // 快速查询过滤行
                List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");
                if (schemelist != null && schemelist.size() > 0) {
                    for (Map<String, List<Object>> map : schemelist) {
                        if (map.get("FieldName") != null && "org.name".equals(map.get("FieldName").get(0))) {
                            String compare = (String) map.get("Compare").get(0);
                            String value = (String) map.get("Value").get(0);
                            // getQCP maps the compare code to a QFilter operator; the result is
                            // used only in the last branch.
                            String cp = getQCP(compare);
                            // 37过滤成组织名称为空，106、109、112、113按过滤条件中的组织名称取值
                            if (compare.equals("37")) {
                                orgFilters.add(new QFilter("name", "=", ""));
                            } else if (compare.equals("106")
                                    || compare.equals("109")
                                    || compare.equals("112")
                                    || compare.equals("113")) {
                                orgFilters.add(new QFilter("name", "in", args.getQFilter("org.name").getValue()));
                            } else {
                                // Example: compare 60 with value Tax gives name like Tax%, 59 and
                                // 58 give %Tax%, and 211 gives %Tax. An empty value adds no
                                // condition.
                                if (EmptyCheckUtils.isNotEmpty(value)) {
                                    if (compare.equals("59")) {      // 包含 like %****%
                                        value = "%" + value + "%";
                                    } else if (compare.equals("58")) {// 不包含 not like %***%
                                        value = "%" + value + "%";
                                    } else if (compare.equals("60")) {// 开头是 like ***%
                                        value = value + "%";
                                    } else if (compare.equals("211")) {// 结尾是 like %***
                                        value = "%" + value;
                                    }
                                    orgFilters.add(new QFilter("name", cp, value));
                                }
                            }
                        }
                    }
                }
            }
            if (orgFilters.size() == 0) {       //没有组织名称过滤条件
                orgFilters.add(new QFilter("id", "=", RequestContext.get().getOrgId()));   //当前登录组织
            }
            // Loads the matching bos_org rows, so one name pattern can yield several orgs, and
            // each of them is synced.
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", orgFilters.toArray(new QFilter[]{}));
            orgids = Stream.of(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        lockDrainData(orgids);
    }

    /**
     * 创建申请时拦截不支持申请的参数；刷新时同步所选组织的参数
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // createapply is cancelled before it runs when any selected row is the slrc parameter of
        // tcvat_parameter_conf; the first such row shows a tip and ends the method.
        if (args.getSource() instanceof Donothing) {
            Donothing op =  (Donothing) args.getSource();
            if (StringUtil.equalsIgnoreCase(op.getOperateKey(),"createapply")){
                ListSelectedRowCollection rows = getSelectedRows();
                // Primary key values are cast directly to Long.
                List<Long> selIds = Stream.of(rows.getPrimaryKeyValues()).map(id -> (Long) id).collect(Collectors.toList());
                DynamicObject[] params = ParamBusiness.queryParamById(selIds, "org.id,paramkey,pagekey");
                for (DynamicObject param : params) {
                    String paramKey = param.getString("paramkey");
                    String pageKey = param.getString("pagekey");
                    if ("slrc".equals(paramKey) && "tcvat_parameter_conf".equals(pageKey)) {
                        String notify = ResManager.loadKDString("暂不支持“税率容差”建立申请单，请去“基础服务云>公共设置>参数配置>系统参数>增值税”配置。", "TaxParamListPlugin_5", "taxc-tctb-formplugin", new Object[0]);
                        getView().showTipNotification(notify);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
        // On refresh, every org in the org.id control filter is synced again; the filter values
        // are strings parsed to Long.
        if (args.getSource() instanceof Refresh) {
            List<Object> filter = getControlFilters().getFilter("org.id");
            if (EmptyCheckUtils.isNotEmpty(filter)) {
                List<Long> orgids = new ArrayList<>(12);
                for (Object id : filter) {
                    orgids.add(Long.valueOf((String) id));
                }
                lockDrainData(orgids);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // For createapply, three checks run in order and each stops with a message before the form
        // opens: group-controlled parameters changed from a non-root org, parameters already in an
        // unaudited application, and the innosplittaxratescale parameter of tcvat_parameter_conf.
        if (StringUtil.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey(), "createapply")) {
            List<Object> orgids = getControlFilters().getFilter("org.id");
            // The org.id filter must hold at least one value, and only the first one is used.
            long orgId = Long.parseLong(orgids.get(0).toString());
            ListSelectedRowCollection rows = getSelectedRows();
            List<Long> selIds = Stream.of(rows.getPrimaryKeyValues()).map(id -> (Long) id).collect(Collectors.toList());
            DynamicObject[] params = ParamBusiness.queryParamById(selIds, "org.id,paramkey,pagekey,paramname");
            //校验非root组织修改root组织参数
            if (OrgUnitServiceHelper.getRootOrgId() != orgId) {
                for (DynamicObject param : params) {
                    boolean groupControl = ParamUtil.isGroupControl(param.getString("pagekey"), param.getString("paramkey"));
                    if (groupControl) {
                        String error = ResManager.loadKDString("非根组织无法修改%s。", "TaxParamListPlugin_4", "taxc-tctb-formplugin", new Object[0]);
                        getView().showErrorNotification(String.format(error, param.getString("paramname")));
                        return;
                    }
                }
            }
            // Uses the same first org, with the string filter value parsed to Long.
            List<Long> idInApply = getIdInApply(Long.valueOf((String) orgids.get(0)));
            // 判断所选参数是否已在申请单中
            for (Long selId : selIds) {
                if (idInApply.contains(selId)) {
                    getView().showTipNotification(ResManager.loadKDString("所选参数包含已在申请流程中的参数，请勿重复选择。", "TaxParamListPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
            }
            //过滤需要走另外申请流程的参数
            for (DynamicObject param : params) {
                String pageKey = param.getString("pagekey");
                if ("innosplittaxratescale".equals(param.getString("paramkey")) && "tcvat_parameter_conf".equals(pageKey)) {
                    String error = ResManager.loadKDString("暂不支持“进项即征即退无法划分税额分配比例小数位数”创建申请单，请去“基础服务云>公共设置>参数配置>系统参数>增值税”配置。", "TaxParamListPlugin_6", "taxc-tctb-formplugin", new Object[0]);
                    getView().showTipNotification(String.format(error, param.getString("paramname")));
                    return;

                }
            }
            // Opens a new application bill in a main tab and hands over the selected ids under the
            // ids custom param.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("tctb_param_apply");
            parameter.setStatus(OperationStatus.ADDNEW);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            parameter.setOpenStyle(openStyle);
            Map<String, Object> cusParam = new HashMap<>();
            cusParam.put("ids", selIds);
            parameter.setCustomParams(cusParam);
            getView().showForm(parameter);
        } else if (StringUtil.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey(), "viewapply")) {
            // viewapply opens the list of tctb_param_apply bills in view status, with an empty
            // custom param map.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("tctb_param_apply");
            parameter.setStatus(OperationStatus.VIEW);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            parameter.setOpenStyle(openStyle);
            Map<String, Object> cusParam = new HashMap<>();
            parameter.setCustomParams(cusParam);
            getView().showForm(parameter);
        }
    }


    /**
     * 过滤条件F7对话框打开前
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the app F7 on the group.name filter to the same app ids as the tree.
        if ("group.name".equals(args.getFieldName())) {
            args.addCustomQFilter(new QFilter("id", "in", getTaxcParamAppIDs().get("taxcParamAppIDs")));
        }
    }

    /**
     * 自定义参数hide为1时，隐藏组织编码、组织名称和参数值列
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Columns are removed through the iterator so that the list can be changed while it is
        // walked; each column is cast to AbstractListColumn.
        String flag = getView().getFormShowParameter().getCustomParam("hide");
        if (StringUtil.equalsIgnoreCase(flag, "1")) {
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                AbstractListColumn column = (AbstractListColumn) iterator.next();
                String name = column.getListFieldKey();
                if (StringUtil.equalsIgnoreCase(name, "org.number")
                        || StringUtil.equalsIgnoreCase(name, "org.name")
                        || StringUtil.equalsIgnoreCase(name, "paramvalue")) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Locks each org, waiting up to 30 seconds, and syncs only the orgs whose lock was taken; an
     * org whose wait times out is dropped without a message. Every lock taken is released in
     * finally, even when drainData throws.
     */
    public void lockDrainData(List<Long> orgids) {
        // Holds the locks that were taken; tryLock appends to it from inside the stream filter.
        List<DLock> locks = new CopyOnWriteArrayList<>();
        try {
            orgids = orgids.stream().filter(id -> tryLock("taxc_tdm_enterParamList", locks, id)).collect(Collectors.toList());
            drainData(orgids);
        } finally {
            locks.forEach(lock -> {
                if (lock != null) {
                    lock.unlock();
                }
            });
        }
    }

    /**
     * For each org and each app, builds one tctb_taxparam object per parameter. An object goes to
     * updates, with the existing row's id copied, when a row already exists for that org, group
     * and paramkey; otherwise it goes to saves. Both batches are written once, after all the
     * loops.
     */
    public void drainData(List<Long> orgids) {
        // 取出本次orgids对应的paramkey参数，查询数据库中是否已经存在
        List<DynamicObject> updates = new ArrayList<>();
        List<DynamicObject> saves = new ArrayList<>();
        //可用Id列表
        Map<String, Object> map = getTaxcParamAppIDs();
        Map<String, DataEntityPropertyCollection> appID_PropertiesMap = getAppID_PropertiesMap(map);
        Map<String, String> appID_formMap = getAppID_FormMap(map);
        Map<String, String> taxAppMap = (Map) map.get("taxAppMap");
        // A single AppParam is reused, and its org and app are set on each pass before the cache
        // load.
        AppParam param = new AppParam();
        //按组织循环
        for (Long orgid : orgids) {
            //按应用循环
            for (Map.Entry<String, DataEntityPropertyCollection> appEntry : appID_PropertiesMap.entrySet()) {
                String appID = appEntry.getKey(); // 获取应用租户级参数应用id
                DataEntityPropertyCollection properties = appEntry.getValue(); //获取当前应用实例下所有属性
                param.setOrgId(orgid);
                param.setAppId(appID);

                // ignoreApp looks up the app by its number through taxAppMap.
                if (ignoreApp(appID, taxAppMap)) {
                    continue;
                }

                // 从缓存加载当前组织、应用下的参数，key为参数标识，value为参数值
                Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
                Map<String, String> avalibleVal = new HashMap<String, String>(); // 可用值value
                //处理全新参数为null的情况
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (!params.containsKey(name)) {
                        params.put(name, null);
                    }
                }
                //按参数循环
                for (Map.Entry paramEntry : params.entrySet()) {
                    DynamicObject taxParam = BusinessDataServiceHelper.newDynamicObject(TAXC_TAXPARAM);
                    IDataEntityProperty component = properties.get((String) paramEntry.getKey());
                    //如果参数类型为BasedataProp、LongProp，则为基础资料引用
                    if (component instanceof BasedataProp || component instanceof LongProp || ignoreKey(appID, (String) paramEntry.getKey(), taxAppMap)) {
                        continue;
                    }
                    taxParam.set("org", orgid);
                    taxParam.set("group", appID);
                    taxParam.set("paramkey", paramEntry.getKey());
                    // The name comes from ParamEnum by app number and key, and falls back to the
                    // property's display name in the current locale.
                    String paramName = ParamEnum.getParamName(taxAppMap.get(appID), paramEntry.getKey().toString());
                    if(EmptyCheckUtils.isEmpty(paramName)){
                        paramName = component.getDisplayName().getLocaleValue();
                    }
                    taxParam.set("paramname", paramName);
                    taxParam.set("pagekey", appID_formMap.get(appID));
                    // avalibleVal is filled only for combo and boolean properties. For any other
                    // property it stays empty, so paramvalue below becomes null and ismultiple is
                    // never set.
                    if (component instanceof ComboProp) {
                        //参数可用值avalibleval
                        if(component instanceof MulComboProp){
                            taxParam.set("ismultiple", "1");
                        }else{
                            taxParam.set("ismultiple", "0");
                        }
                        List<ValueMapItem> comboItems = ((ComboProp) component).getComboItems();
                        for (ValueMapItem comboItem : comboItems) {
                            // Only visible combo items are kept, each value mapped to its
                            // localized name, and the map is serialized as JSON into avalibleval.
                            if (comboItem.isItemVisible()) { //只取可见的可用值
                                avalibleVal.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                            }
                        }
                        String json = JsonUtil.toJson(avalibleVal);
                        taxParam.set("avalibleval", json);
                    } else if (component instanceof BooleanProp) {
                        // map key为布尔值，转成string类型的json,使用map方便后期维护json内键值
                        avalibleVal.put("true", ResManager.loadKDString("是", "TaxParamListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                        avalibleVal.put("false", ResManager.loadKDString("否", "TaxParamListPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                        String json = JsonUtil.toJson(avalibleVal);
                        taxParam.set("avalibleval", json);
                        taxParam.set("ismultiple", "0");
                    }
                    //参数当前值paramvalue
                    String[] splitedVal = String.valueOf(paramEntry.getValue()).split(",", -1);
                    if(StringUtil.equalsIgnoreCase(taxParam.getString("ismultiple"), "1")){  // 多选
                        // Multi-select example: the value A,B with labels A to x and B to y gives
                        // x；y；.
                        String vals = convert(splitedVal, avalibleVal);
                        taxParam.set("paramvalue", vals);
                    }else{
                        // Single-select looks up the whole raw value, so a value with no visible
                        // item gives null.
                        taxParam.set("paramvalue", avalibleVal.get(String.valueOf(paramEntry.getValue())));
                    }
                    // The map is created once per app and is cleared here so that labels do not
                    // carry over to the next parameter.
                    avalibleVal.clear();
                    //状态
                    taxParam.set("enable", "1");
                    taxParam.set("status", "C");
                    // 更新逻辑
                    QFilter f1 = new QFilter("org", "=", orgid);
                    QFilter f2 = new QFilter("group", "=", appID);
                    QFilter f3 = new QFilter("paramkey", "=", paramEntry.getKey());
                    // Each parameter costs two queries: one to check that the row exists, then one
                    // to load its id.
                    if (QueryServiceHelper.exists(TAXC_TAXPARAM, new QFilter[]{f1, f2, f3})) {
                        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(TAXC_TAXPARAM, "id", new QFilter[]{f1, f2, f3});
                        taxParam.set("id", oldData.getLong("id"));// 获取主键
                        updates.add(taxParam);
                    } else {
                        saves.add(taxParam);
                    }
                }
            }
        }
        // Updates are written before new rows are saved, and an empty list skips its call.
        if (EmptyCheckUtils.isNotEmpty(updates)) {
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }
        if (EmptyCheckUtils.isNotEmpty(saves)) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 是否忽略应用
     * @param appId
     * @param taxAppMap
     * @return
     */
    protected boolean ignoreApp(String appId , Map<String, String>taxAppMap) {
        // True when the app's number from taxAppMap is in getIgnoreApps; with the default null
        // list, this is always false.
        if(getIgnoreApps()!=null && taxAppMap!=null && getIgnoreApps().contains(taxAppMap.get(appId))){
            return true;
        }
        return false;
    }

    protected boolean ignoreKey(String appId , String key , Map<String, String>taxAppMap) {
        // Keys take the form appNumber.paramkey; for example, app number tctb and key packaudit
        // give tctb.packaudit.
        if(getIgnorekeys()!=null && taxAppMap!=null &&  getIgnorekeys().contains(taxAppMap.get(appId)+"."+key)){
            return true;
        }
        return false;
    }

    /**
     * By default no apps are ignored; the method is protected, so a subclass can return app
     * numbers to skip.
     */
    protected List getIgnoreApps(){
        return null;
    }

    protected List getIgnorekeys(){
        // A new list is built on every call, and ignoreKey calls this twice for each parameter.
        List<String> ignoreAppIdParamkeys = new ArrayList<>();
        ignoreAppIdParamkeys.add("tctb.unpackaudit");
        ignoreAppIdParamkeys.add("tctb.packaudit");
        ignoreAppIdParamkeys.add("tctb.bdaudittype");
        return ignoreAppIdParamkeys;
    }

    /**
     * Relies on taxcParamAppIDs and taxcParamFormIDs being parallel lists of equal length, so that
     * index i pairs an app with its form. If an app id repeats, the later form's properties
     * replace the earlier ones.
     */
    public Map<String, DataEntityPropertyCollection> getAppID_PropertiesMap(Map<String, Object> map) {
        List<String> taxcParamAppIDs = (List<String>) map.get("taxcParamAppIDs");
        List<String> taxcParamFormIDs = (List<String>) map.get("taxcParamFormIDs");

        Map<String, DataEntityPropertyCollection> appID_PropertiesMap = new HashMap<>(16);
        for (int i = 0; i < taxcParamFormIDs.size(); i++) {
            String formID = taxcParamFormIDs.get(i);
            String appID = taxcParamAppIDs.get(i);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formID);
            // The properties come from the entity metadata of the app's parameter form.
            DataEntityPropertyCollection properties = dataEntityType.getProperties(); // 获取当前应用实例下所有属性
            appID_PropertiesMap.put(appID, properties);
        }
        return appID_PropertiesMap;
    }

    /**
     * Uses the same index pairing as getAppID_PropertiesMap to map each app id to its form id,
     * which drainData stores as pagekey.
     */
    public Map<String, String> getAppID_FormMap(Map<String, Object> map) {
        List<String> taxcParamAppIDs = (List<String>) map.get("taxcParamAppIDs");
        List<String> taxcParamFormIDs = (List<String>) map.get("taxcParamFormIDs");

        Map<String, String> appID_FormMap = new HashMap<>(16);
        for (int i = 0; i < taxcParamFormIDs.size(); i++) {
            String formID = taxcParamFormIDs.get(i);
            String appID = taxcParamAppIDs.get(i);
            appID_FormMap.put(appID, formID);
        }
        return appID_FormMap;
    }

    /**
     * 获取taxc云所有可用的参数app id
     *
     * @return
     */
    public Map<String, Object> getTaxcParamAppIDs() {
        // 获取taxc云所有应用
        QFilter taxcFilter = new QFilter("bizcloud.number", "=", "TAXC");
        // Apps of the TAXC business cloud; taxAppMap maps each app id to its number for the
        // ParamEnum and ignore lookups.
        DynamicObject[] taxcApps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
                taxcFilter.toArray());
        List<String> appIDs = Stream.of(taxcApps).map(item -> item.getString("id")).collect(Collectors.toList());
        Map<String, String> taxAppMap = Stream.of(taxcApps).collect(
                Collectors.toMap(k -> k.getString("id"), v -> v.getString("number")));
        // 拼接id字符串, 符号( ' , ( ,)为英文中的半角
        StringBuffer taxcParamFilter = new StringBuffer();
        taxcParamFilter.append('(');

        for (int i = 0; i < appIDs.size(); i++) {
            taxcParamFilter.append('\'');
            taxcParamFilter.append(appIDs.get(i));
            taxcParamFilter.append('\'');
            if (i != appIDs.size() - 1) {
                taxcParamFilter.append(',');
            }
        }
        taxcParamFilter.append(')');
        // 查询启用的taxc应用以及其前端参数配置元数据id
        String sql = "select FID,FAPPID,FFORMID from t_bas_sysparaconsole where FENABLED ='1' and FAPPID in " + taxcParamFilter.toString();
        DynamicObjectCollection taxcParamApps = SingleORM.query(null, sql, null);
        List<String> taxcParamAppIDs = new ArrayList<>();
        List<String> taxcParamFormIDs = new ArrayList<>();
        List<String> taxcParamIDs = new ArrayList<>();
        for (DynamicObject paramApp : taxcParamApps) {
            String fappid = paramApp.getString("FAPPID");
            String fformid = paramApp.getString("FFORMID");
            String fid = paramApp.getString("FID");
            taxcParamAppIDs.add(fappid);
            taxcParamFormIDs.add(fformid);
            taxcParamIDs.add(fid);
        }
        // Callers read the result by these four keys and cast each value.
        Map<String, Object> map = new HashMap<>();
        map.put("taxcParamAppIDs", taxcParamAppIDs);
        map.put("taxcParamFormIDs", taxcParamFormIDs);
        map.put("taxcParamIDs", taxcParamIDs);
        map.put("taxAppMap", taxAppMap);
        return map;
    }


    /**
     * 比较符转化
     *
     * @param compareType
     * @return
     */
    public String getQCP(String compareType) {
        // Any code not listed returns null; filterContainerSearchClick does not use the result for
        // codes 37, 106, 109, 112 or 113.
        switch (compareType) {
            case "59":// 包含  like %****%
                return "like";
            case "58":// 不包含 not like %***%
                return "not like";
            case "60":// 开头是  like ***%
                return "like";
            case "211":// 结尾是 like %***
                return "like";
            case "110":// 等于
                return "=";
            case "111":// 属于
                return "in";
            case "114":// 不等于
                return "!=";
            case "115":// 不属于
                return "not in";
        }
        return null;
    }

    /**
     * Maps each non-empty value to its label and ends each one with a full-width semicolon,
     * turning the string null into a space. Example: A, null and an empty string with A mapped to
     * x give x； ；. A value missing from avalibleVal appends null through StringBuilder.
     */
    public String convert (String[] splitedVal, Map<String, String>avalibleVal){
        StringBuilder vals = new StringBuilder();
        for (String val : splitedVal) {
            if (EmptyCheckUtils.isNotEmpty(val)) {
                if (StringUtil.equalsIgnoreCase(val, "null")) {
                    vals.append(" ");
                } else {
                    vals.append(avalibleVal.get(val));
                }
                vals.append('\uff1b');
            }
        }
        return vals.toString();
    }

    /**
     * 获取组织下未审核申请单中的参数id
     * @return
     */
    public static List<Long> getIdInApply(Long orgid){
        // Used by setFilter and afterDoOperation. Returns an immutable empty list when the org has
        // no unaudited application.
        List<Long> orgids = new ArrayList<>();
        orgids.add(orgid);
        //获取所有在申请没有审核的参数申请单
        DynamicObject[] applys = ParamBusiness.queryNotAuditApplyByOrgId(orgids,"entryentity.app, entryentity.paramname");
        if(EmptyCheckUtils.isEmpty(applys)){
            return Collections.emptyList();
        }

        List<Long> idInApply = new ArrayList<>();
        for (DynamicObject apply : applys) {
            for (DynamicObject param : apply.getDynamicObjectCollection("entryentity")) {
                // Each entry's parameter is found by org, app id and parameter name; entries with
                // no match are logged and skipped.
                DynamicObject paramId = ParamBusiness.queryFid(orgid, param.getString("app.id"), param.getString("paramname"));
                if(EmptyCheckUtils.isEmpty(paramId)){
                    logger.info("税务参数列表：组织：" +orgid+ " 所属应用id&名称：" +param.getString("app.id")+ " "+ param.getString("app.name")+  " 参数名称：" +param.getString("paramname"));
                    continue;
                }
                idInApply.add(paramId.getLong("id"));
            }
        }
        return idInApply;

    }

    /**
     * 尝试分布式加锁（等待30秒）
     *
     * @param methodName 方法名
     * @param locks      锁容器list
     * @param id         id
     * @return boolean
     */
    private static boolean tryLock(String methodName, List<DLock> locks, Long id) {
        // The lock key appends the id to the name; for example, taxc_tdm_enterParamList with id
        // 100 gives taxc_tdm_enterParamList100, so each org has its own lock.
        DLock lock = DLock.create(methodName.concat(String.valueOf(id)));// 普通锁
        /*尝试加锁，最多等待30秒。*/
        if (lock.tryLock(30000)) {
            // Only locks that were actually taken are added, so lockDrainData releases only what
            // it holds.
            locks.add(lock);
            return true;
        }
        return false;
    }
}

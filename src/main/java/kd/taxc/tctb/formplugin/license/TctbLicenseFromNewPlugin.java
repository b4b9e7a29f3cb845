/*
 * Backs a tax-number license page: it shows how many tax numbers are in each license status, how
 * many licenses are bought and used, and which applications and features are bought, and it opens
 * license apply and cancel forms for the rows the user selects. initialize registers the grid
 * binder and the list version filter, and it syncs license data once per page, using the "sync"
 * page-cache flag. afterCreateNewData and the refresh operation fill the header figures through
 * setTitleNumber and getTaxStatistics, and settingTips then reads leftnum from them.
 * afterDoOperation routes toolbar keys: apply and cancel first check the selected rows' statuses,
 * then run the shared checks in checkBeforeAddLicenseApply before opening the apply form.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseDefineService;
import kd.taxc.tctb.business.taxclicense.TaxcLicensePurchaseService;

public class TctbLicenseFromNewPlugin extends AbstractFormPlugin implements TabSelectListener,BeforeF7SelectListener,HyperLinkClickListener, DataGridBindDataListener {
    private static final Log logger = LogFactory.getLog(TctbLicenseFromNewPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void initialize() {
        // Registering this plugin as the bind listener is what makes dataGridBindData fill the
        // application and feature grid.
        DataGrid dataGrid=this.getControl("datagridap");
        dataGrid.addBindDataListener(this);

        BillList billList = this.getView().getControl("billlistap");
        // Every query of the tax-number list passes through setBillListVersionFilter, so the list
        // only ever shows rows of the current license version.
        billList.addSetFilterListener(this::setBillListVersionFilter);

        // The page-cache flag limits syncData to one run per page; the flag is written only after
        // syncData returns, so if it throws, the next initialize tries again.
        String sync = this.getPageCache().get("sync");
        if(!"1".equals(sync)){
            logger.info("initialize触发许可同步");
            TaxcLicenseBusiness.syncData(getAuthGroupId());
            this.getPageCache().put("sync", "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        settingTips();
    }

    /**
     * Shows notifyflag only when leftnum is negative; setTitleNumber sets leftnum to purchased
     * minus used licenses, so 5 bought and 7 used gives -2 and the notice appears. leftnum must
     * already be set by setTitleNumber, which afterCreateNewData does before binding.
     */
    private void settingTips(){
        Integer allnum = (Integer) this.getModel().getValue("allnum");
        Integer leftNum = (Integer) this.getModel().getValue("leftnum");
        Integer statusauthed = (Integer) this.getModel().getValue("statusauthed");
        if(leftNum.intValue() < 0){
            this.getView().setVisible(true,"notifyflag");
        }else{
            this.getView().setVisible(false,"notifyflag");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the platform operation; keys not listed here are ignored. Apply accepts
        // statuses A and D, and cancel accepts only B, but both then go through the same
        // addLicenseApply path.
        String key = afterDoOperationEventArgs.getOperateKey();
        if(key.equals("addapply")){
            if(checkAddApply()){addLicenseApply(key);}
        }else if(key.equals("cancelapply")){
            if(checkCancelApply()){addLicenseApply(key);}
        }else if(key.equals("viewapply")){
            viewLicenseApply();
        }else if(key.equals("refresh")){
            // setTitleNumber must run before settingTips, because settingTips reads the leftnum it
            // writes.
            setTitleNumber();
            settingTips();
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }else if(key.equals("cancel")){
            this.getView().close();
        }
    }

    /**
     * Opens the apply form for the apply operation and the cancel operation alike; the operation
     * key only changes which checks and messages checkBeforeAddLicenseApply uses. The selected ids
     * and the group id travel as custom parameters, and both operations use the same
     * close-callback action name.
     */
    protected void addLicenseApply(String operateKey) {
        if (!checkBeforeAddLicenseApply(operateKey)) {
            return;
        }

        List<Long> ids = this.getSelectIds();

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("groupid", getAuthGroupId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "addLicenseApply"));
        this.getView().showForm(showParameter);
    }

    /**
     * Queries the selected rows and gathers every one whose status is neither A nor D, then shows
     * one line per failing row, naming its unifiedsocialcode, in a single notification. With no
     * selection nothing fails, and checkBeforeAddLicenseApply rejects the empty selection
     * afterwards.
     */
    private boolean checkAddApply() {
        List<DynamicObject> fail = new ArrayList<>(10);
        for (DynamicObject dyn : querySelectDyns()) {
            String status = dyn.getString("licensestatus");
            if (!"A".equals(status)
                    && !"D".equals(status)) {
                fail.add(dyn);
            }
        }
        if (fail.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dyn : fail) {
                String nsrsbh = dyn.getString("unifiedsocialcode");
                String tem = ResManager.loadKDString(
                        "仅未授权或授权异常的数据可提交授权申请，税号“%1$s”不符合条件。",
                        "TctbLicenseFromNewPlugin_0",
                        "taxc-tctb-formplugin",
                        new Object[0]);
                sb.append(String.format(tem, nsrsbh)).append("\n");
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        return true;
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, which shows a message and
     * returns false: empty selection, rows in status C, mixed or missing tax systems, the unified
     * social code check, applications still in progress, and last the license capacity check for
     * the current model type.
     */
    protected boolean checkBeforeAddLicenseApply(String operateKey) {
        List<Long> ids = this.getSelectIds();
        if (ids.size() == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "请先选择“税号清单”中的记录。",
                            "TctbLicenseFromNewPlugin_1",
                            "taxc-tctb-formplugin",
                            new Object[0]));
            return false;
        }

        // Statuses are grouped once, so the C group can block the request here and the B group can
        // give the cancel count further down.
        DynamicObject[] coll = TaxcLicenseBusiness.queryTaxLicenseByIds(ids);
        Map<String, List<DynamicObject>> groupMap = Stream.of(coll).collect(Collectors.groupingBy(obj -> obj.getString("licensestatus")));
        List<DynamicObject> canceledList = groupMap.getOrDefault("C", new ArrayList<>(1));
        if (canceledList.size() > 0) {
            this.getView().showMessage(ResManager.loadKDString(
                    "所选择的数据中包含了状态是“已注销”的数据，不能对“已注销”的数据进行操作，请重新选择。",
                    "TctbLicenseFromNewPlugin_2",
                    "taxc-tctb-formplugin",
                    new Object[0]));
            return false;
        }

        // The name set enforces one tax system per request; the id is taken from the first row, or
        // 0 when no row was found.
        Set<String> taxsysNameSet = Stream.of(coll)
                .map(row -> row.getString("taxsys.name"))
                .collect(Collectors.toSet());
        Long currentTaxsysId = Stream.of(coll)
                .map(row -> row.getLong("taxsys.id"))
                .findFirst()
                .orElse(0L);
        String currentTaxsysName = "";

        // The set is empty only when none of the selected ids exist any more, because each
        // returned row adds one name, even a null one.
        if (taxsysNameSet.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "所选的数据税收制度不允许为空。",
                    "TctbLicenseFromNewPlugin_8",
                    "taxc-tctb-formplugin",
                    new Object[0]));
            return false;
        } else if (taxsysNameSet.size() > 1) {
            //taxsys中表示税收制度
            if ("addapply".equalsIgnoreCase(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请选择相同税制的数据发起许可授权申请。",
                        "TctbLicenseFromNewPlugin_9",
                        "taxc-tctb-formplugin",
                        new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请选择相同税制的数据发起许可注销申请。",
                        "TctbLicenseFromNewPlugin_11",
                        "taxc-tctb-formplugin",
                        new Object[0]));
            }
            return false;
        } else {
            Optional<String> name =
                    taxsysNameSet.isEmpty() ? Optional.empty() : Optional.of(taxsysNameSet.iterator().next());
            currentTaxsysName = name.orElse("");
        }

        Optional<String> checkUnifiedsocialcodeOpt = TaxcLicenseBusiness.checkUnifiedsocialcode(coll);
        if (checkUnifiedsocialcodeOpt.isPresent()) {
            this.getView().showMessage(checkUnifiedsocialcodeOpt.get());
            return false;
        }

        Optional<String> checkOnTheWayOpt = TaxcLicenseBusiness.checkOnTheWay(ids);
        if (checkOnTheWayOpt.isPresent()) {
            this.getView().showMessage(checkOnTheWayOpt.get());
            return false;
        }

        // An unknown system (id 0) is treated as not China here, so it takes the overseas path
        // below.
        boolean currentTaxsysIsChina = AccrualConstant.TAXSYSTEM_CHINA.compareTo(currentTaxsysId) == 0;

        // For apply, checkAddApply has already rejected B rows, so 4 selected A/D rows give
        // applyCount 4 and cancel count 0. For cancel, every row is B, so 3 selected rows give
        // applyCount 0 and cancel count 3.
        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));
        int applyCount = ids.size() - cancelList.size();

        //许可模式为3时判断许可位数是否足够
        if(3 == TaxcLicenseCheckDataServiceHelper.getModelType().intValue()){
            Optional<String> checkLicenseEnoughOpt = TaxcLicenseBusiness.checkLicenseEnough(Long.parseLong("38"), applyCount, cancelList.size());
            if (checkLicenseEnoughOpt.isPresent()) {//不论是注销还是授权都需要校验
                this.getView().showMessage(checkLicenseEnoughOpt.get());
                return false;
            }

        }else {
            // The request is refused when the system is not China and
            // checkOverseasTaxStateIsRelease returns true for it.
            if (!currentTaxsysIsChina
                    && TaxcLicenseBusiness.checkOverseasTaxStateIsRelease(currentTaxsysId)) {
                //境外专项申报方式，需校验当前税制对应的境外税种是否已发布
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "暂未支持当前税制：{%1$s}的税务管理，敬请期待。",
                                "TctbLicenseFromNewPlugin_10",
                                "taxc-tctb-formplugin",
                                new Object[0]),
                        currentTaxsysName));

                return false;
            }

            // The table is built only for the current tax system, and the two addapply checks
            // below share it.
            Map<Long, Map<String, Integer>> taxLicMap =
                    TaxcLicenseBusiness.createTaxcLicenseTable(Long.parseLong("38"), Collections.singletonList(currentTaxsysId));

            if ("addapply".equalsIgnoreCase(operateKey)) {
                Optional<String> checkGlobalSuiteLimit = TaxcLicenseBusiness.checkGlobalSuiteLimit(taxLicMap, currentTaxsysId);
                if (checkGlobalSuiteLimit.isPresent()) {
                    this.getView().showMessage(checkGlobalSuiteLimit.get());
                    return false;
                }

                Optional<String> checkLicenseEnoughOpt =
                        TaxcLicenseBusiness.checkLicenseEnoughIncludeGlobalSuite(taxLicMap, currentTaxsysId, applyCount, cancelList.size());
                if (checkLicenseEnoughOpt.isPresent()) {
                    this.getView().showMessage(checkLicenseEnoughOpt.get());
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Same pattern as checkAddApply, but only status B passes; every other row is listed by its
     * unifiedsocialcode in one error notification.
     */
    private boolean checkCancelApply() {
        List<DynamicObject> fail = new ArrayList<>(10);
        for (DynamicObject dyn : querySelectDyns()) {
            String status = dyn.getString("licensestatus");
            if (!"B".equals(status)) {
                fail.add(dyn);
            }
        }

        if (fail.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dyn : fail) {
                String nsrsbh = dyn.getString("unifiedsocialcode");
                String tem = ResManager.loadKDString(
                        "仅已授权的数据可提交注销申请，税号“%1$s”不符合条件。",
                        "TctbLicenseFromNewPlugin_3",
                        "taxc-tctb-formplugin",
                        new Object[0]);
                sb.append(String.format(tem, nsrsbh)).append("\n");
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        return true;
    }

    /**
     * Keeps the list's selection order and returns an empty list when nothing is selected; each
     * primary key must be a Long, or the cast fails.
     */
    protected List<Long> getSelectIds() {
        Object[] pks = this.<BillList> getControl("billlistap").getSelectedRows().getPrimaryKeyValues();
        List<Long> ids = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            ids.add((Long) pk);
        }
        return ids;
    }

    /**
     * Fetches only the id, status and tax number that the two status checks read.
     */
    private DynamicObjectCollection querySelectDyns() {
        List<Long> ids = getSelectIds();
        DynamicObjectCollection dyns = QueryServiceHelper.query("tctb_license_from",
                "id,licensestatus,unifiedsocialcode",
                new QFilter[]{new QFilter("id", "in", ids)});
        return dyns;
    }

    /**
     * Opens the apply list in a new main tab with no filter of its own.
     */
    protected void viewLicenseApply() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "viewLicenseApply"));
        this.getView().showForm(showParameter);
    }

    /**
     * Any existing "ver" condition has its value replaced by the current license version, so a
     * stale version cannot remain; if none exists, an equality condition is appended. Either way
     * the list holds one version only.
     */
    public void setBillListVersionFilter(SetFilterEvent e) {
        String version = TaxcLicenseBusiness.getLicenseVersion();

        List<QFilter> filters = e.getQFilters();
        boolean exsitVersionQ = false;
        for (QFilter q : filters) {
            String prop = q.getProperty();
            if ("ver".equals(prop)) {
                exsitVersionQ = true;
                q.__setValue(version);
            }
        }
        if (!exsitVersionQ) {
            filters.add(new QFilter("ver", "=", version));
        }
    }

    /**
     * Header figures are computed once when the model is created; the refresh operation recomputes
     * them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setTitleNumber();
    }

    /**
     * Reads the statistics array by position, so the order getTaxStatistics returns must not
     * change. Example: 10 bought and 3 used gives leftnum 7; 5 applications with 2 bought shows
     * appinfo as "2/5", bought first and total second.
     */
    private void setTitleNumber() {
        int[] numbers = getTaxStatistics();
        this.getModel().setValue("leftnum",numbers[5]-numbers[6]);
        this.getModel().setValue("allnum",numbers[5]);
        this.getModel().setValue("statusall",numbers[0]);
        this.getModel().setValue("statusauthed",numbers[1]);
        this.getModel().setValue("statusnotauth",numbers[2]);
        this.getModel().setValue("statuscancel",numbers[3]);
        this.getModel().setValue("statusexception",numbers[4]);
        this.getModel().setValue("appinfo",numbers[8]+"/"+numbers[7]);
        this.getModel().setValue("featureinfo",numbers[10]+"/"+numbers[9]);
    }

    /**
     * 获取税号的状态汇总结果
     *
     * @return 顺序依次是税号汇总、已授权、未授权、已注销、授权异常、许可购买数量、已占用许可数量、应用总数、应用已购、特性总数、特性已购
     */
    private int[] getTaxStatistics() {
        // Counts only license rows of the current version whose group equals the value
        // getAuthGroupId returns; purchase, application and feature figures come from the business
        // and define services.
        String version = TaxcLicenseBusiness.getLicenseVersion();

        int modelType = TaxcLicensePurchaseService.getModelType();
        int licType = TaxcLicensePurchaseService.getLicType();

        QFilter versionQ = new QFilter("ver", "=", version);
        versionQ.and("group","=",Long.parseLong("38"));
        DynamicObjectCollection dyns = QueryServiceHelper.query("tctb_license_from",
                "id,licensestatus,ver,taxsys.id",
                new QFilter[]{versionQ});

        //境外税制的已授权税号，按税制分组
        Map<Long, List<DynamicObject>> map = dyns.stream()
                .filter(dyn -> "B".equalsIgnoreCase(dyn.getString("licensestatus"))
                        && !AccrualConstant.TAXSYSTEM_CHINA.toString().equalsIgnoreCase(dyn.getString("taxsys.id")))
                .collect(Collectors.groupingBy(obj -> obj.getLong("taxsys.id")));
        //已授权税号数量，境外占用的免费名额(名额共享)
        int authedFreeGlobalEaseNum = 4 == TaxcLicenseCheckDataServiceHelper.getModelType().intValue() ? map.size() : 0;
        // Only under model type 4, each foreign tax system with at least one B row adds one to the
        // free count, however many rows it has. Example: three B rows under one foreign system and
        // one under another give 2. Every other model type gives 0. The system id is compared as a
        // string with the China constant.
        logger.info("getTaxStatistics，赠送已授权税号数量：{}", authedFreeGlobalEaseNum);

        int statusauthed = 0;
        int statusnotauth = 0;
        int statuscancel = 0;
        int statusexception = 0;
        // A status other than A to D is counted nowhere, so statusall can be smaller than the
        // number of rows queried.
        for (DynamicObject dyn : dyns) {
            String status = dyn.getString("licensestatus");
            if ("A".equals(status)) {
                statusnotauth++;continue;
            }
            if ("B".equals(status)) {
                statusauthed++;continue;
            }
            if ("C".equals(status)) {
                statuscancel++;continue;
            }
            if ("D".equals(status)) {
                statusexception++;
            }
        }
        int statusall = statusnotauth + statusauthed + statuscancel + statusexception;

        int licenseNum = 0;
        // Free foreign places are not charged against bought licenses: 6 authorized rows with 2
        // free places give 4 used.
        int licenseUsedNum = statusauthed - authedFreeGlobalEaseNum;
        //获取许可购买数量
        licenseNum = TaxcLicenseBusiness.getLicensePurchaseQuantity("38");

        //应用总数，应用已购
        int appNum = 0,appBuy = 0;
        //特性总数，特性已购
        int featureNum = 0,featureBuy = 0;
        //获取应用东码table --> 应用许可组ID
        Map<String,String> licesneNumberWithId = getLicenseNumberWithId();
        //获取已购账号
        Map<String,String> gmLicense = TaxcLicenseBusiness.getAppPurchaseQuantity();
        //应用数量已购
        TaxcLicenseDefineService.LicenseEnum proEnum = TaxcLicenseDefineService.LicenseEnum.valueOfVer(version,modelType,licType);
        // With no matching enum, the application total and bought count both stay 0. Each
        // application id is upper-cased, mapped to a license group id, and counted as bought when
        // that id is a key in the purchase map.
        if(proEnum != null){
            appNum = proEnum.getAppid().length;
            for(String licenseNumber : proEnum.getAppid()){
                String licenseId = licesneNumberWithId.get(licenseNumber.toUpperCase());
                if(gmLicense.containsKey(licenseId)){appBuy++;}
            }
        }
        //特性数量、已购
        TaxcLicenseDefineService.txLicenseVerEnum featureEnum = TaxcLicenseDefineService.txLicenseVerEnum.valueOfVersion(version,modelType,licType);
        // A feature counts as bought when checkTxftPerformGroup reports a license for its mk code;
        // with no matching enum, both feature figures stay 0.
        if(featureEnum != null){
            featureNum = featureEnum.getEnumver().length;
            for(TaxcLicenseDefineService.txLicenseEnum feature : featureEnum.getEnumver()){
                String featureMk = feature.getMk();
                LicenseCheckResult checkR = TaxcLicenseBusiness.checkTxftPerformGroup(featureMk);
                if(checkR.getHasLicense()){featureBuy++;}
            }
        }
        // Positions follow the Javadoc order, and setTitleNumber reads them by index.
        return new int[]{statusall, statusauthed, statusnotauth, statuscancel, statusexception, licenseNum, licenseUsedNum,
                        appNum,appBuy,featureNum,featureBuy};
    }

    /**
     * Maps every license group number to its id; if a number repeats, the first row wins. Callers
     * look up upper-cased application ids, so a number stored in another case finds nothing.
     */
    private Map<String, String> getLicenseNumberWithId() {
        DynamicObjectCollection dyns = QueryServiceHelper.query("tctb_license_group",
                "id,number,name",
                new QFilter[]{});
        Map<String, String> map = dyns.stream()
                .collect(Collectors.toMap(
                        k -> k.getString("number"),
                        v -> v.getString("id"),
                        (v1, v2) -> v1));
        return map;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * seqs is the 1-based position in gridInfo; enddate and version are read from positions 4 and
     * 5 of each row array.
     */
    @Override
    public void dataGridBindData(DataGridBindDataEvent dataGridBindDataEvent) {
        List<Object> list = new ArrayList<>(10);
        DataGridRowBuilder builder=dataGridBindDataEvent.getDataGridRowBuilder();
        List<Object[]> gridInfo=buildAppGridInfo();
        for (int i = 0; i < gridInfo.size(); i++) {
            DataGridRow row = builder.buildRow();
            Object[] rowData =gridInfo.get(i);

            row.setValue("seqs", i+1);
            row.setValue("simplecode", rowData[0]);
            row.setValue("name", rowData[1]);
            row.setValue("type", rowData[2]);
            row.setValue("status", rowData[3]);
            row.setValue("version", rowData[5]);
            row.setValue("enddate", rowData[4]);

            list.add(row.get());
        }

        dataGridBindDataEvent.setData(list);
    }

    /**
     * Builds application rows first and feature rows after them, each holding number, name, type
     * label, bought label, end date and version. The version comes from the product info when
     * present and from the license version otherwise, so the grid can use a different enum than
     * getTaxStatistics, which always uses the license version. The end date stays empty when there
     * is no product info.
     */
    private List<Object[]> buildAppGridInfo(){
        List<Object[]> returnList = new ArrayList<>(10);
        String version = null;
        String enddate = "";
        //获取产品版本信息
        Map<String, String> productInfo = TaxcLicensePurchaseService.getProductInfo();
        if (productInfo != null) {
            version = productInfo.get("productversion");
            enddate = productInfo.get("expdate");//服务期
        }

        if (StringUtils.isEmpty(version)) {
            version = TaxcLicenseBusiness.getLicenseVersion();
        }

        int modelType = TaxcLicensePurchaseService.getModelType();
        int licType = TaxcLicensePurchaseService.getLicType();

        //许可IDs
        DynamicObjectCollection licenseGroupDyns = QueryServiceHelper.query("tctb_license_group",
                "id,number,name",
                new QFilter[]{});
        // Groups with a null number or name are left out, and for a repeated number the first name
        // wins; an application whose number is missing here gets a null name.
        Map<String, String> groupInfoNumberWithName = licenseGroupDyns.stream().filter(dyn -> dyn.getString("name") != null)
                .filter(dyn -> dyn.getString("number") != null)
                .collect(Collectors.toMap(
                        k -> k.getString("number"),
                        v -> v.getString("name"),
                        (v1, v2) -> v1));
        //获取应用东码table --> 应用许可组ID
        Map<String, String> licesneNumberWithId = getLicenseNumberWithId();
        //获取已购账号
        Map<String, String> gmLicense = TaxcLicenseBusiness.getAppPurchaseQuantity();
        //应用数量已购
        TaxcLicenseDefineService.LicenseEnum proEnum = TaxcLicenseDefineService.LicenseEnum.valueOfVer(version,modelType,licType);
        if (proEnum != null) {
            for (String licenseNumber : proEnum.getAppid()) {
                // Upper-casing here applies to both lookups and to the number shown in the grid.
                licenseNumber = licenseNumber.toUpperCase();
                String licenseId = licesneNumberWithId.get(licenseNumber);
                String name = groupInfoNumberWithName.get(licenseNumber);
                String type = ResManager.loadKDString("应用", "TctbLicenseFromNewPlugin_4", "taxc-tctb-formplugin", new Object[0]);
                //已购账号判断
                if(gmLicense.containsKey(licenseId)){
                    String buystatus = ResManager.loadKDString("已购买", "TctbLicenseFromNewPlugin_5", "taxc-tctb-formplugin", new Object[0]);
                    Object[] row = new Object[]{licenseNumber, name, type, buystatus, enddate, version};
                    returnList.add(row);
                }else{
                    String buystatus = ResManager.loadKDString("未购买","TctbLicenseFromNewPlugin_6","taxc-tctb-formplugin", new Object[0]);
                    Object[] row = new Object[]{licenseNumber, name, type, buystatus, enddate, version};
                    returnList.add(row);
                }
            }
        }

        //特性数量、已购
        TaxcLicenseDefineService.txLicenseVerEnum featureEnum = TaxcLicenseDefineService.txLicenseVerEnum.valueOfVersion(version,modelType,licType);
        if (featureEnum != null) {
            for (TaxcLicenseDefineService.txLicenseEnum feature : featureEnum.getEnumver()) {
                String featureMk = feature.getMk();
                // Feature rows show the feature's own code and localized name rather than a
                // license group entry; the bought state comes from the mk check, not from the
                // purchase map.
                String licenseNumber = feature.getBm();
                LicenseCheckResult checkR = TaxcLicenseBusiness.checkTxftPerformGroup(featureMk);
                feature.getId();
                String name = feature.getName().loadKDString();
                String type = ResManager.loadKDString("特性", "TctbLicenseFromNewPlugin_7", "taxc-tctb-formplugin", new Object[0]);
                if(checkR.getHasLicense()){
                    String buystatus = ResManager.loadKDString("已购买", "TctbLicenseFromNewPlugin_5", "taxc-tctb-formplugin", new Object[0]);
                    Object[] row = new Object[]{licenseNumber, name, type, buystatus, enddate, version};
                    returnList.add(row);
                }else{
                    String buystatus = ResManager.loadKDString("未购买","TctbLicenseFromNewPlugin_6","taxc-tctb-formplugin", new Object[0]);
                    Object[] row = new Object[]{licenseNumber, name, type, buystatus, enddate, version};
                    returnList.add(row);
                }
            }
        }
        return returnList;
    }

    /**
     * Returns the fixed group value used for the sync call and passed to the apply form; the
     * checks and statistics parse the same "38" literal on their own.
     */
    public String getAuthGroupId() {
        return "38";
    }

}

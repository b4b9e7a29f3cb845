/*
 * Drives the provision plan bill form. It limits the five F7 pickers, clears dependent fields in
 * the chain planuse, taxsystem, taxtype, isdimprovision, provisiondimension, businessdimension,
 * and sets visibility, enablement and defaults from the TaxPlanCfgEnum found for the current plan
 * use, tax system number and tax type number. beforeBindData locks preset plans and disables save
 * without org permission, and afterBindData applies the cycle, dimension and tax area settings,
 * then locks the defining fields of a referenced plan. propertyChanged first clears dependents,
 * then reapplies the settings for the changed field, so each setting reads already-cleared values.
 */
package kd.taxc.tctb.formplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.enums.provision.TaxPlanCycleEnum;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;

public class ProvistonPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * These keys must match the form's field keys; beforeF7Select, propertyChanged and the reset
     * cascade all branch by comparing property names against them.
     */
    private static final String KEY_PLANUSE = "planuse";
    private static final String KEY_TAXSYSTEM = "taxsystem";
    private static final String KEY_TAXTYPE = "taxtype";
    private static final String KEY_TAXAREA = "taxarea";
    private static final String KEY_CYCLE = "cycle";
    private static final String KEY_ISDIMPROVISION = "isdimprovision";
    private static final String KEY_PROVISIONDIMENSION = "provisiondimension";
    private static final String KEY_BUSINESSDIMENSION = "businessdimension";
    private static final String KEY_BOOKTYPE = "booktype";

    //  允许多选多个维度的税种
    private static final List<String> MULTISELECT_TAXTYPECODE = Arrays.asList(
            "001"
            , "002"
            , "003"
            , "008"
            , "023"
            , "024"
            , "026"
            , "034");

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // Only newly created bills get this start date; a loaded plan keeps its stored value.
        getModel().setValue("startdate", DateUtils.stringToDate("2000-01-01"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five F7 fields route to beforeF7Select, which branches on the property name.
        BasedataEdit taxtype = this.getControl(ProvistonPlanPlugin.KEY_TAXTYPE);
        taxtype.addBeforeF7SelectListener(this);
        BasedataEdit taxsystem = this.getControl(ProvistonPlanPlugin.KEY_TAXSYSTEM);
        taxsystem.addBeforeF7SelectListener(this);
        BasedataEdit taxarea = this.getControl(ProvistonPlanPlugin.KEY_TAXAREA);
        taxarea.addBeforeF7SelectListener(this);
        MulBasedataEdit businessdimension = this.getControl(ProvistonPlanPlugin.KEY_BUSINESSDIMENSION);
        businessdimension.addBeforeF7SelectListener(this);
        // The orgmap picker hides org maps already used in other entry rows; see
        // getEntryFznumberIds.
        BasedataEdit orgmap = this.getControl("orgmap");
        orgmap.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // settingDisableByRef runs last, so for a referenced plan its disabling of taxarea, cycle
        // and isdimprovision is not undone by the enabling done in the earlier settings.
        this.settingCycle();
        this.settingSisdimprovision();
        this.settingTaxArea();
        this.settingDisableByRef();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A systemset of "1" marks a preset plan, whose main fields and save button are locked.
        String sys = this.getModel().getDataEntity().getString("systemset");
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A new bill has a null or zero key, so it skips both the preset lock and the permission
        // check.
        if (pkValue != null && !"0".equals(pkValue.toString())) {
            if (StringUtil.isNotEmpty(sys) && "1".equalsIgnoreCase(sys)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"name", "taxsystem", "taxtype", "method", "cycle", "taxarea", "booktype", "save", "isdimprovision", "businessdimension", "provisiondimension", "startdate", "enddate"});
            }

            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();
            // Save stays enabled only if the user holds the permission for all orgs, or the
            // current org is in the permitted set.
            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("itp", "itp_proviston_plan", "4715a0df000000ac", currUserId);
            if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"save"});
            }

        }
    }

    /**
     * Only taxsystem and taxtype have prerequisites; every other field passes. On failure a tip
     * asks for the missing upstream field and false is returned so the caller cancels the picker.
     */
    private boolean checkPreConditionBeforeF7(BeforeF7SelectEvent evt) {
        boolean b = true;

        String name = evt.getProperty().getName();
        if (KEY_TAXSYSTEM.equals(name)) {
            b = checkPreConditionTaxsys();
            if (!b) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“方案用途”。", "ProvistonPlanPlugin_1", "taxc-tctb-formplugin", new Object[0]));
            }
        } else if (KEY_TAXTYPE.equals(name)) {
            b = checkPreConditionTaxtype();
            if (!b) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“税收制度”。", "ProvistonPlanPlugin_2", "taxc-tctb-formplugin", new Object[0]));
            }
        }
        return b;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        boolean b = checkPreConditionBeforeF7(evt);
        if (!b) {
            evt.setCancel(true);
        }

        String name = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (KEY_TAXSYSTEM.equals(name)) {
            String planUse = this.getPlanuseFromView();
            Collection<String> taxsysCodes = getUsabaleTaxsys(planUse);
            // The tax system picker shows only the numbers ProvisionPlanBusiness allows for the
            // chosen plan use.
            QFilter qFilter = new QFilter("number", QCP.in, taxsysCodes);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if (KEY_TAXTYPE.equals(name)) {
            String planUseCode = this.getPlanuseFromView();
            String taxsysCode = this.getTaxsysFromView();
            // Tax types depend on both the plan use and the tax system number, so changing either
            // clears taxtype in the reset cascade.
            Collection<String> taxtypeCodes = getUsabaleTaxtype(planUseCode, taxsysCode);

            QFilter qFilter = new QFilter("number", QCP.in, taxtypeCodes);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if (KEY_TAXAREA.equalsIgnoreCase(name)) {
            DynamicObject taxationsysObj = this.getModel().getDataEntity().getDynamicObject(KEY_TAXSYSTEM);
            List<Long> areaGroupIds = null;
            if (taxationsysObj != null) {
                Long countryId = taxationsysObj.getLong("countryid.id");
                if (countryId != null && countryId.longValue() != 0) {
                    TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(countryId);
                    if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                        // Each area loaded for the country contributes its group id, and the
                        // picker lists those groups.
                        areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
                    }
                }
            }
            if (!CollectionUtils.isEmpty(areaGroupIds)) {
                QFilter idQFilter = new QFilter("id", QCP.in, areaGroupIds);
                listShowParameter.getListFilterParameter().setFilter(idQFilter);
            } else {
                // No tax system, a zero country id or an empty result all land here; id = -1
                // matches no row, so the picker opens empty instead of listing every area.
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, -1));
            }
        } else if (KEY_BUSINESSDIMENSION.equalsIgnoreCase(name)) {
            TaxPlanCfgEnum cfgEnum = this.getTaxPlanCfgEnumFromView();
            // Only tax types listed in MULTISELECT_TAXTYPECODE allow several business dimensions.
            // Their picker hides dimensions already chosen; every other tax type, or no config,
            // is forced to single select.
            if (cfgEnum != null && MULTISELECT_TAXTYPECODE.contains(cfgEnum.getTaxtypeCode())) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, getBusinessDimensionIds()));
            } else {
                listShowParameter.setMultiSelect(false);
            }
        } else if ("orgmap".equalsIgnoreCase(name)) {
            // Adds to any existing picker filters rather than replacing them; e.g. with entry rows
            // mapped to org maps 10 and 11, both are hidden from the list.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, getEntryFznumberIds()));
        }
    }

    private List<Long> getEntryFznumberIds() {
        DynamicObjectCollection dyns = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Reads the orgmap id of every entryentity row.
        return dyns.stream().map(item -> item.getLong("orgmap.id")).collect(Collectors.toList());
    }

    private List<Long> getBusinessDimensionIds() {
        DynamicObjectCollection dyns = getModel().getDataEntity().getDynamicObjectCollection("businessdimension");
        // businessdimension is a multi-select collection; each row's fbasedataid points at one
        // chosen dimension.
        return dyns.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Clearing happens before the settings below, so settingTaxArea, settingSisdimprovision
        // and settingCycle evaluate the emptied dependents, not stale ones.
        this.resetFiledWhenPropertyChanged(name);

        if (name.equals("orgmap")) {
            setFzPropertyByWhenFzNumberChanged(e);
        }
        if (KEY_TAXSYSTEM.equalsIgnoreCase(name)) {
            // The reset above has already cleared taxarea, so settingTaxArea fills in the default
            // area for the new tax system.
            this.settingTaxArea();
        } else if (KEY_TAXTYPE.equalsIgnoreCase(name)) {
            this.settingSisdimprovision();
            this.settingCycle();
        } else if (KEY_ISDIMPROVISION.equalsIgnoreCase(name)) {
            this.settingSisdimprovision();
        } else if (KEY_BOOKTYPE.equals(name)) {
            this.settingSisdimprovision();
        }
    }

    /**
     * <p>修改“对应辅助属性”</p>
     */
    private void setFzPropertyByWhenFzNumberChanged(PropertyChangedArgs e) {
        // Uses only the first change and copies the chosen org map's mapobjectnew into the same
        // row's fzproperty; clearing orgmap clears fzproperty too.
        ChangeData cd = e.getChangeSet()[0];
        DynamicObject orgmap = cd.getDataEntity().getDynamicObject("orgmap");
        DynamicObject fzProperty = orgmap == null ? null : orgmap.getDynamicObject("mapobjectnew");
        cd.getDataEntity().set("fzproperty", fzProperty);
        // The value is set on the row object directly, so the entry grid is refreshed to show it.
        this.getView().updateView("entryentity");
    }

    /**
     * With no tax system, taxarea is just enabled. For the CHN system it is locked and, if empty,
     * set to a fixed area id; for any other system it stays editable and, if empty, defaults to
     * the group of the first area loaded for the system's country.
     */
    private void settingTaxArea() {
        DynamicObject taxationsysObj = this.getModel().getDataEntity().getDynamicObject("taxsystem");
        DynamicObject taxareaObj = this.getModel().getDataEntity().getDynamicObject("taxarea");
        if (taxationsysObj != null) {
            Long taxsysId = taxationsysObj.getLong("id");
            if (taxsysId.compareTo(TaxationsysMappingEnum.CHN.getId()) == 0) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"taxarea"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"taxarea"});
            }
            if (taxareaObj == null) {
                if (taxsysId.compareTo(TaxationsysMappingEnum.CHN.getId()) == 0) {
                    this.getModel().setValue("taxarea", 1708040530098667520L);
                } else {
                    Long countryId = taxationsysObj.getLong("countryid.id");
                    TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(countryId);
                    // When the country has no areas, taxarea is left empty.
                    if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                        this.getModel().setValue("taxarea", (listTaxResult.getData().get(0)).getDynamicObject("group").getPkValue());
                    }
                }
            }
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"taxarea"});
        }
    }

    /**
     * Applies only to saved plans. When other data references this plan, the fields that define it
     * are locked while name, dates and method stay editable.
     */
    public void settingDisableByRef() {
        Long id = this.getModel().getDataEntity().getLong("id");
        if (id != null && id.longValue() != 0) {
            BasedataEntityType type = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("itp_proviston_plan");
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced(type, id);
            if (refrenced) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"planuse", "taxsystem", "taxtype", "taxarea", "cycle", "isdimprovision", KEY_PROVISIONDIMENSION, KEY_BUSINESSDIMENSION, KEY_BOOKTYPE});
            }

        }
    }

    /**
     * Each branch clears its own dependents and recurses one level down. E.g. a planuse change
     * clears taxsystem, which clears taxtype and taxarea, which resets isdimprovision (then
     * provisiondimension, then businessdimension), booktype and cycle.
     */
    private void resetFiledWhenPropertyChanged(String propertyName) {
        if (KEY_PLANUSE.equals(propertyName)) {
            this.getModel().setValue(KEY_TAXSYSTEM, null);
            this.resetFiledWhenPropertyChanged(KEY_TAXSYSTEM);
        } else if (KEY_TAXSYSTEM.equals(propertyName)) {
            this.getModel().setValue(KEY_TAXTYPE, null);
            this.getModel().setValue(KEY_TAXAREA, null);
            this.resetFiledWhenPropertyChanged(KEY_TAXTYPE);
        } else if (KEY_TAXTYPE.equals(propertyName)) {
            // 清空是否分维度核算计提
            this.getModel().setValue(KEY_ISDIMPROVISION, Boolean.valueOf(false));
            // Hidden here; settingSisdimprovision, run afterwards for a taxtype change, decides
            // visibility again from the new configuration.
            this.getView().setVisible(Boolean.valueOf(false), new String[]{KEY_ISDIMPROVISION});
            this.resetFiledWhenPropertyChanged(KEY_ISDIMPROVISION);
            // 清空账簿
            this.getModel().setValue(KEY_BOOKTYPE, null);
            // 清空计提周期
            this.getModel().setValue(KEY_CYCLE, null);
        } else if (KEY_ISDIMPROVISION.equals(propertyName)) {
            this.getModel().setValue(KEY_PROVISIONDIMENSION, null);
            this.resetFiledWhenPropertyChanged(KEY_PROVISIONDIMENSION);
        } else if (KEY_PROVISIONDIMENSION.equals(propertyName)) {
            this.getModel().setValue(KEY_BUSINESSDIMENSION, null);
        }
    }

    /**
     * Imported rows without a number get one generated from the plan's coding rule, based on a
     * blank plan object; rows that carry a number keep it.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        if (sourceData.get("number") == null) {
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("itp_proviston_plan");
            String number = codeRuleService.readNumber("itp_proviston_plan", dataInfo, null);
            sourceData.put("number", number);
        }

    }

    private String getPlanuseFromView() {
        // planuse is read as a string; other methods test it with contains and strip commas, so it
        // may hold several codes separated by commas.
        return (String) this.getModel().getValue(KEY_PLANUSE);
    }

    private String getTaxsysFromView() {
        DynamicObject dyn = (DynamicObject) this.getModel().getValue(KEY_TAXSYSTEM);
        if (dyn != null) {
            return dyn.getString("number");
        }
        return null;
    }

    private String getTaxtypeFromView() {
        DynamicObject dyn = (DynamicObject) this.getModel().getValue(KEY_TAXTYPE);
        if (dyn != null) {
            return dyn.getString("number");
        }
        return null;
    }

    /**
     * Passes when planuse contains code 1 or 2; e.g. "1,2" passes, while null or a value with
     * neither digit fails.
     */
    private boolean checkPreConditionTaxsys() {
        String v = (String) this.getModel().getValue(KEY_PLANUSE);
        return null != v && (v.contains("1") || v.contains("2"));
    }

    private boolean checkPreConditionTaxtype() {
        return null != this.getModel().getValue(KEY_TAXSYSTEM);
    }

    // 税收制度可用范围
    private Collection<String> getUsabaleTaxsys(String planuseCode) {
        return ProvisionPlanBusiness.getUsabaleTaxsys(planuseCode);
    }

    // 税种可用范围
    private Collection<String> getUsabaleTaxtype(String planuseCode, String taxsysCode) {
        return ProvisionPlanBusiness.getUsabaleTaxtype(planuseCode, taxsysCode);
    }

    /**
     * Any of the three codes may be null, and the result may be null; the businessdimension picker
     * and setCycleComboItems treat null as "no configuration".
     */
    private TaxPlanCfgEnum getTaxPlanCfgEnumFromView() {
        String planuse = getPlanuseFromView();
        String taxsys = getTaxsysFromView();
        String taxtype = this.getTaxtypeFromView();
        return TaxPlanCfgEnum.valueOf(planuse, taxsys, taxtype);
    }

    //是否分维度核算计提
    private void settingSisdimprovision() {
        TaxPlanCfgEnum cfg = this.getTaxPlanCfgEnumFromView();
        // viewCfg[0] controls visibility, viewCfg[1] enablement, and viewCfg[2] is the value
        // forced when the field is not editable.
        boolean[] viewCfg = ProvisionPlanBusiness.isdimprovisionCfg(cfg);

        this.getView().setVisible(Boolean.valueOf(viewCfg[0]), new String[]{KEY_ISDIMPROVISION});
        this.getView().setEnable(Boolean.valueOf(viewCfg[1]), new String[]{KEY_ISDIMPROVISION});
        // 默认值
        if (!viewCfg[1]) {
            this.getModel().setValue(KEY_ISDIMPROVISION, Boolean.valueOf(viewCfg[2]));
        }

        String taxType = getTaxtypeFromView();
        // Read after the possible forced default, so the checks below see the effective value.
        boolean isdimprovision = (Boolean) this.getModel().getValue(KEY_ISDIMPROVISION);
        // provisiondimension is locked only when dimension provision is on and the tax type is
        // "003"; any other combination leaves it editable.
        this.getView().setEnable(Boolean.valueOf(!isdimprovision || !"003".equals(taxType)), new String[]{KEY_PROVISIONDIMENSION});

        // For tax type "003" with dimension provision on: with no book type and plan use
        // containing "1", provisiondimension becomes businessdimension; with a book type,
        // isdimprovision is set to null. Then a plan use containing "2" clears and locks booktype,
        // and a plan use of only "2" once commas are removed re-enables provisiondimension.
        if (isdimprovision && "003".equals(taxType)) {
            String planuse = (String) this.getModel().getValue(KEY_PLANUSE);
            String bookType = (String) this.getModel().getValue(KEY_BOOKTYPE);
            if (StringUtil.isBlank(bookType)) {
                if (StringUtil.isNotBlank(planuse) && planuse.contains("1")) {
                    this.getModel().setValue(KEY_PROVISIONDIMENSION, KEY_BUSINESSDIMENSION);
                }

            }else {
                this.getModel().setValue(KEY_ISDIMPROVISION, null);
            }

            if (StringUtil.isNotBlank(planuse)) {
                if (planuse.contains("2")) {
                    this.getModel().setValue(KEY_BOOKTYPE, null);
                    this.getView().setEnable(Boolean.FALSE, new String[] {KEY_BOOKTYPE});
                }

                if ("2".equals(planuse.replace(",", ""))) {
                    this.getView().setEnable(Boolean.TRUE, new String[] {KEY_PROVISIONDIMENSION});
                }
            }
        }

    }

    //  初始化  计提周期
    private void settingCycle() {
        // Here viewCfg[0] is visibility, viewCfg[1] enablement and viewCfg[2] whether cycle must
        // be filled.
        TaxPlanCfgEnum cfg = this.getTaxPlanCfgEnumFromView();
        boolean[] viewCfg = ProvisionPlanBusiness.cycleCfg(cfg);
        this.getView().setVisible(Boolean.valueOf(viewCfg[0]), new String[]{KEY_CYCLE});
        this.getView().setEnable(Boolean.valueOf(viewCfg[1]), new String[]{KEY_CYCLE});
        FieldEdit ctrl = this.getControl(KEY_CYCLE);
        ctrl.setMustInput(viewCfg[2]);

        this.setCycleComboItems(cfg);

    }

    // 设置计提周期的可选值
    private void setCycleComboItems(TaxPlanCfgEnum cfg) {
        // Starts from every cycle option and narrows only when a configuration exists and lists
        // its own cycles; e.g. no matching configuration leaves the full list.
        List<ComboItem> combos = TaxPlanCycleEnum.getWholeCombos();
        if (cfg != null) {
            TaxPlanCycleEnum[] taxPlanCycleEnums = cfg.getTaxPlanCycleEnums();
            if (taxPlanCycleEnums != null) {
                combos = TaxPlanCycleEnum.getCombos(taxPlanCycleEnums);
            }
        }

        ComboEdit comboEdit = this.getView().getControl("cycle");
        comboEdit.setComboItems(combos);
    }
}

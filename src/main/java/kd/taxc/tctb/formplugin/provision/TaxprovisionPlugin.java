/*
 * Controls a provision bill form. The form hides or shows the tax-item and business-dimension
 * fields based on custom show parameters and on whether the bill's provision plan covers a
 * business dimension. For a bill not yet saved, it defaults the tax org and accounting org from
 * the user's permitted orgs, and it narrows the dimension F7 for one tax category. After a
 * successful "seepapers" operation it opens the working paper that the bill points to. After a
 * successful audit or unaudit it sends a message carrying the bill id.
 */
package kd.taxc.tctb.formplugin.provision;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.filter.BeforeF7FilterHelper;
import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.MultiDeclarePageOpenHelper;
import kd.taxc.tctb.business.provision.TaxProvisionBusiness;
import kd.taxc.tctb.business.provision.TaxprovisionTaxesBusiness;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The visibility helpers run twice: once per packaged cell of the tax entry grid and again in
 * afterBindData. Both must agree, or a field hidden on one path reappears on the other.
 */
public class TaxprovisionPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    private static final String DELETE_CONFIRM = "deleteConfirm";
    /**
     * These operation keys are matched against the operate key without regard to case.
     */
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";

    /**
     * This key serves two purposes: it looks up the flex control, and it is matched by substring
     * against the F7 property name in beforeF7Select.
     */
    private String BUSDIMENSION = "flexbizdims";


    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("taxesentryentity");
        // The listener fires as each cell of the tax entry grid is packaged, so both visibility
        // checks run once per matching cell. The plan lookup behind the dimension check therefore
        // repeats for every row.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            if (source instanceof TextEdit
                    && "taxitem".equalsIgnoreCase(((TextEdit) pkEvent.getSource()).getKey())) {
                TextEdit taxitem = (TextEdit) pkEvent.getSource();
                if (getIfHiddenTaxItemFromShowParams()) {
                    taxitem.setVisible(null, false);
                }
            } else if (source instanceof FlexEdit
                    && "flexbizdims".equalsIgnoreCase(((FlexEdit) source).getKey())) {
                if (getIfHiddenBusinssDimFromTaxplan()) {
                    FlexEdit flexBizDims = (FlexEdit) source;
                    flexBizDims.setVisible(null, false);
                }
            }


        });
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as the F7 listener is what makes beforeF7Select run for the
        // dimension field.
        FlexEdit busdimension = this.getControl(BUSDIMENSION);
        busdimension.addClickListener(this);
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // An empty taxtype reads as 0, so the dimension F7 opens without the extra filter.
        Long taxtypeId = this.getModel().getDataEntity().getLong("taxtype.id");
        // The extra filter applies only when the tax type id equals the QYSDS category constant
        // and the property name contains the dimension key. Every other tax type gets the
        // unfiltered F7.
        if (taxtypeId.equals(BaseTaxCategory.QYSDS) && name.contains(BUSDIMENSION)) {
            BeforeF7FilterHelper.beforeF7SelectEvent(beforeF7SelectEvent, this.getView(), taxtypeId, "sjjt");
        }


    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // If a saved itp_proviston_taxes record already has this pk, the bill exists and its
        // stored orgs are kept. Only unsaved bills get default orgs.
        Object pkValue = this.getModel().getDataEntity().getPkValue();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_proviston_taxes", "id",new QFilter[] { new QFilter("id", "=", pkValue) });
        if(dynamicObject!=null) return;

        // Both orgs start from the current request org and move only when that org fails the
        // permission or accounting checks below.
        long orgId = RequestContext.get().getOrgId();
        long accorgId = orgId;
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47150e89000000ac");

        boolean hasAllOrgPerm = allPermOrgs.hasAllOrgPerm();//判断所有组织有无权限
        //查找有会计核算的组织
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{new QFilter("fisaccounting", "=", "1")});
        List<Long> orgIds = Arrays.stream(orgs).map(o -> o.getLong("id")).collect(Collectors.toList());

        if(!hasAllOrgPerm) {
            List<Long> orgsList = allPermOrgs.getHasPermOrgs();
            // Example: current org 5 with permitted orgs [8, 9] gives a tax org of 8. If the
            // permitted list is empty, the current org stays.
            if (!orgsList.contains(orgId) && orgsList.size() > 0) {
                orgId = orgsList.get(0);
            }
            if (orgIds != null && orgIds.size() > 0) {
                // Narrows accounting orgs to permitted ones, so the fallback below picks a
                // permitted accounting org; with none left the accounting org is unchanged.
                orgIds.retainAll(orgsList);
                if (!orgIds.contains(accorgId) && orgIds.size() > 0) {
                    accorgId = orgIds.get(0);
                }
            }
        }else {
            // With all-org permission only the accounting org is adjusted: the current org if it
            // does accounting, else the first accounting org loaded, if any.
            if(!orgIds.contains(accorgId) && orgIds.size() > 0){
                accorgId = orgIds.get(0);
            }
        }
        // The tax org and accounting org are resolved independently, so they can end up as
        // different orgs.
        this.getModel().setValue("taxorg",orgId);
        this.getModel().setValue("accountorg",accorgId);

    }


    @Override
    public void afterBindData(EventObject e) {

        // The "jtmx" control is hidden when the bill has no tax rows. Nothing here shows it again
        // once rows exist.
        DynamicObjectCollection taxesentryentity = this.getModel().getDataEntity().getDynamicObjectCollection("taxesentryentity");
        if (CollectionUtils.isEmpty(taxesentryentity)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"jtmx"});
        }
        DynamicObject taxtype = (DynamicObject) this.getModel().getValue("taxtype");
        if (taxtype != null) {
            // For these tax type numbers, the dimension type and name fields are shown in place of
            // the flex dimension field.
            List<String> specialtaxtypeNumbers = Lists.newArrayList("007", "009", "018");
            //计提方案启用业务维度时按税种展示维度字段，否则全部隐藏
            if(!getIfHiddenBusinssDimFromTaxplan()){
                // The tax item is hidden for type "003" only while business dimensions are
                // enabled. When dimensions are hidden, this branch is never reached.
                if ("003".equals(taxtype.getString("number"))) {
                    this.getView().setVisible(Boolean.FALSE,new String[]{"taxitem"});
                }
                if(specialtaxtypeNumbers.contains(taxtype.getString("number"))) {
                    this.getView().setVisible(Boolean.FALSE,new String[]{"flexbizdims"});
                    this.getView().setVisible(Boolean.TRUE,new String[]{"bizdimensiontype","bizdimensionname"});
                }else {
                    this.getView().setVisible(Boolean.TRUE,new String[]{"flexbizdims"});
                    this.getView().setVisible(Boolean.FALSE,new String[]{"bizdimensiontype","bizdimensionname"});
                }
            }else{
                this.getView().setVisible(Boolean.FALSE,new String[]{"flexbizdims","bizdimensiontype","bizdimensionname"});

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The bill's pk is cast to Long and unboxed to the long parameter, so the bill must
        // already carry a pk.
        if ("seepapers".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            openDraftPageOrDeclarePage((Long) this.getModel().getDataEntity().getPkValue(), Boolean.TRUE);
        }

        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()
                && (AUDIT.equalsIgnoreCase(args.getOperateKey()) || UNAUDIT.equalsIgnoreCase(args.getOperateKey()))){
            // The message receives a one-element id array plus the operate key, which lets one
            // call serve both audit and unaudit.
            TaxprovisionTaxesBusiness.sendMessage(new Object[]{this.getModel().getDataEntity().getPkValue()},args.getOperateKey());
        }
    }


    /**
     * Loads the bill and finds its working paper by matching the record's billno to the bill's
     * entitynumber. The paper is read from the declare table named by the bill's entity type when
     * MultiTableEnum lists that type, and otherwise from tpo_declare_main_tsd with model id 0. The
     * template type decides which opener is used.
     */
    private void openDraftPageOrDeclarePage(long pkId, boolean openDraftPage) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "itp_proviston_taxes");
        QFilter qFilter = new QFilter("billno", "=", dynamicObject.getString("entitynumber"));
        String table = "tpo_declare_main_tsd";
        Long modelId = 0L;
        String number = dynamicObject.getString("entitytype.number");
        for (MultiTableEnum tableEnum : MultiTableEnum.values()) {
            // The first enum entry whose declare main table matches supplies both the table and
            // its model id.
            if (tableEnum.getDeclareMainTable().equalsIgnoreCase(number)) {
                table = number;
                modelId = MultiTableEnum.getModelIdByNumber(tableEnum.getModel());
                break;
            }
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(table, MetadataUtil.getAllSubFieldString(table), new QFilter[]{qFilter});
        if (object == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("您要读取的计提底稿任务数据在系统中不存在，可能已经被删除。", "TaxprovisionPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            return;
        }
        //获取底稿模板
        String templatetype = object.getString("templatetype.number");
        // When the template type number is empty on the loaded record, the raw "templatetype"
        // value is read through a direct entity query instead.
        if(EmptyCheckUtils.isEmpty(templatetype)){
            DynamicObject queryObject = TaxProvisionBusiness.queryOneEntityData(table,"templatetype",object.getLong("id"));
            templatetype = queryObject.getString("templatetype");
        }
        if (TemplateTypeBusiness.isNewTemplate(templatetype)){

            Map<String, Object> customParams = new HashMap<>();
            // Inside this branch the flag is always true, so the declare page always receives
            // isNewTemplate = true.
            customParams.put("isNewTemplate", TemplateTypeBusiness.isNewTemplate(templatetype));
            MultiDeclarePageOpenHelper.openDeclareSbb(this.getView(), modelId, object, customParams);
        }else {
            // Older templates go through the enum, which builds the show parameter for that
            // template type; the form then opens in a new main tab.
            ProvisionHyperlinkParamsEnum hyperlinkParamsEnum = ProvisionHyperlinkParamsEnum.getEnumByTemplateType(templatetype);
            FormShowParameter param = hyperlinkParamsEnum.createFormShowParameter(object);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    /**
     * Returns true when "hidden_taxitem" is "1" in this view's custom params. When a parent page
     * id is set, the parent view's params are checked as well.
     */
    private boolean getIfHiddenTaxItemFromShowParams() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isNotEmpty(parentPageId)) {
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            return getHiddenTaxItemFromView(this.getView()) || getHiddenTaxItemFromView(parentView);
        } else {
            return getHiddenTaxItemFromView(this.getView());
        }
    }

    /**
     * @return 是否隐藏业务维度（无计提方案或计提方案未启用业务维度时隐藏）
     */
    private boolean getIfHiddenBusinssDimFromTaxplan() {
        DynamicObject jsfa = TaxprovisionTaxesBusiness.getTaxplanByJtd((Long) this.getModel().getValue("id"));

        if(jsfa==null){
            return true;
        }

        // A substring check is used, so any provision dimension value that contains
        // "businessdimension" enables the dimension fields. A null value keeps them hidden.
        String dimsType = jsfa.getString("provisiondimension");
        if ( dimsType != null && dimsType.contains("businessdimension")){
            return false;
        }
        return  true;
    }

    private boolean getHiddenTaxItemFromView(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Only the exact string "1" hides the tax item. A missing key reads as null and returns
        // false.
        String hiddenTaxitem = (String) params.get("hidden_taxitem");
        if ("1".equals(hiddenTaxitem)) {
            return true;
        }
        return false;
    }

}

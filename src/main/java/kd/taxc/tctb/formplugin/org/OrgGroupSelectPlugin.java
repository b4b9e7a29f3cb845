/*
 * Checks an organization tree picked in this dialog before handing it back to the parent form,
 * whose model supplies the tax type, the summary flags and the scheme's validity dates. validate
 * reads the right-hand tree and requires a single named top-level node. It then checks the tree's
 * depth with exceedLevle and, for sljsjj or cwbb, each org's tax-main record through verifyOrg and
 * verify. For qysds, verifyCit rejects orgs whose first category entry is jmqy with hdzs;
 * goClickValidatorResult applies the same rule when orgs are selected, keyed by org id. Each check
 * shows its own notification and returns false at the first failure, so the user sees one message
 * at a time.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.plugin.AbstractOrgGroupSelectPlugin;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;

public class OrgGroupSelectPlugin extends AbstractOrgGroupSelectPlugin {
    /**
     * Key of the right-hand tree control holding the chosen hierarchy, read by both validate and
     * verifyCit.
     */
    private static final String TREE_RIGHT = "tree_right";
    /**
     * Field name read from the parent view's model, not from this dialog's model.
     */
    public static final String SUMMARY_DECLARATION = "summarydeclaration";
    public static final String STEP_SUMMARY = "stepsummary";

    /**
     * Returns true if any leaf lies deeper than maxLevle, counting the starting node as currLevel.
     * For example, with maxLevle 2 and top, child and grandchild starting at level 1, the
     * grandchild leaf is at level 3 and 2 < 3 gives true; a lone top node gives 2 < 1, false.
     */
    public boolean exceedLevle(TreeNode node, int maxLevle, int currLevel){
        if(node.getChildren() == null || node.getChildren().isEmpty()) {
            return maxLevle<currLevel;
        }else{
            for (TreeNode child : node.getChildren()) {
                // Stops at the first subtree that is too deep, so later siblings are not visited.
                boolean result = exceedLevle(child, maxLevle, currLevel+1);
                if(result)
                    return result;
            }
            return false;
        }
    }

    /**
     * 检查父组织是否符合要求，不符合要求停止；父组织符合要求同时子组织也符合要求，则通过
     */
    public boolean verifyOrg(String taxType, TreeNode node, Map<Long,DynamicObject> taxmainDynsMap,String waterFundId){
        // Node ids must parse as longs to match the keys built by getTaxmainInfoMap; a node with
        // no record gives null, which verify reports.
        Long orgId = Long.valueOf(node.getId());
        DynamicObject taxmainDyn = taxmainDynsMap.get(orgId);
        // 存在子组织则校验自身是否符合要求
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            //校验限定组织自身
            if (!verify(taxmainDyn, node.getText(), taxType,waterFundId)) {
                return false;
            }
            //校验限定组织下属所有子组织是否符合要求
            for (TreeNode child : node.getChildren()) {
                boolean result = verifyOrg(taxType,child,taxmainDynsMap,waterFundId);
                if(!result)
                    return false;
            }
            return true;
        } else {
            //校验限定组织
            return verify(taxmainDyn, node.getText(), taxType,waterFundId);
        }
    }



    /**
     * 校验是否符合条件
     */
    public boolean verify(DynamicObject taxMainInfo, String orgName, String taxType,String waterConstructionFundID) {
        if (taxMainInfo == null) {
            // A missing tax-main record gets the same message as a disabled or absent category
            // entry below.
            getView().showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0",
                    "taxc-tctb-formplugin", orgName));
            return false;
        }
        DynamicObjectCollection categoryEntryEntitys = taxMainInfo.getDynamicObjectCollection("categoryentryentity");

        // Set to 1 once a category entry matches the tax type: sljsjj matches entries typed qtsf,
        // cwbb matches entries typed cwbb; any other tax type never sets it and fails below.
        int taxpanel = 0;
        for (DynamicObject categoryEntryEntity : categoryEntryEntitys) {
            if ("sljsjj".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"),"qtsf")) {
                taxpanel = 1;
                // A matching entry with enable "0" fails at once, even if a later entry for the
                // same type is enabled.
                if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"),"0")) {
                    getView().showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0",
                            "taxc-tctb-formplugin", orgName));
                    return false;
                }
            }
            if ("cwbb".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"),"cwbb")) {
                taxpanel = 1;
                if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"),"0")) {
                    getView().showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0",
                            "taxc-tctb-formplugin", orgName));
                    return false;
                }
            }
        }
        if (taxpanel == 0) {
            getView().showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0",
                    "taxc-tctb-formplugin", orgName));
            return false;
        }

        // For cwbb an enabled category entry is enough; the fund checks below apply only to
        // sljsjj.
        if(taxType.equalsIgnoreCase("cwbb")){
            return true;
        }

        DynamicObjectCollection zspms = taxMainInfo.getDynamicObjectCollection("qtsfentity");
        int contain = 0;
        List<DynamicObject> waterConFundZspm = new ArrayList<>();

        // Keeps every qtsfentity row whose collectrate id equals the fund id from
        // getWaterConstructionFundID; one or more must exist.
        for (DynamicObject zspm : zspms) {
            if(StringUtil.equalsIgnoreCase(zspm.getDynamicObject("collectrate").getString("id"),waterConstructionFundID)){
                contain = 1;
                waterConFundZspm.add(zspm);
            }
        }
        if(contain == 0){
            getView().showTipNotification(
                    ResManager.loadKDString("%s需先在“基础设置>税务组织管理>纳税主体信息-其他税费”中维护水利建设基金。", "OrgGroupSelectPlugin_1",
                            "taxc-tctb-formplugin", orgName));
            return false;
        }
        // Passing needs only one kept row to fit the scheme's dates.
        int valid = 0;
        for (DynamicObject zspm : waterConFundZspm) {
            Date effectivestart = zspm.getDate("effectivestart");
            Date effectiveend = zspm.getDate("effectiveend");
            Date effectdate = (Date)this.getView().getParentView().getModel().getValue("effectdate");
            Date invaliddate =  (Date)this.getView().getParentView().getModel().getValue("invaliddate");
            // A row with an end date is judged by DateUtils.isEffectiveDate against the scheme's
            // start and invalid dates, but only when the scheme has an invalid date; a row with an
            // end date on a scheme without one never counts.
            if (effectiveend != null && invaliddate!= null) {
                boolean effectiveDate = DateUtils.isEffectiveDate(effectdate,invaliddate,effectivestart,effectiveend);
                if(effectiveDate) {
                    valid = 1;
                    continue;
                }
            }
            // An open-ended row counts when it starts on or before the scheme start, e.g. a row
            // starting a month before the scheme start passes, a row starting a day after fails.
            if (effectiveend == null&&effectdate != null) {
                if(effectivestart.before(effectdate)||effectivestart.getTime() == effectdate.getTime()){
                    valid = 1;
                }
            }
        }
        if(valid == 0){
            getView().showTipNotification(
                    ResManager.loadKDString("汇总方案的有效期起止不在“基础设置>税务组织管理>纳税主体信息>税种信息>其他税费卡片”的“地方水利建设基金”有效期起止时间范围内。", "OrgGroupSelectPlugin_2",
                            "taxc-tctb-formplugin", orgName));
            return false;
        }
        return true;
    }

    @Override
    public boolean validate() {
        //获取右侧树结构
        TreeNode root = getRoot(TREE_RIGHT);
        // Called on the root's direct children, so childList holds the top-level orgs.
        List<TreeNode> childList = root.getChildren();
        if(childList == null || childList.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先添加组织。", "OrgGroupSelectPlugin_3",
                    "taxc-tctb-formplugin"));
            return false;
        }
        // Nodes with blank text or long text are dropped before the top-level count, and the
        // filtered list is what gets returned to the parent.
        childList = childList.stream().filter(x -> StringUtils.isNotBlank(x.getText()) && StringUtils.isNotBlank(x.getLongText())).collect(Collectors.toList());
        if(childList.size() > 1){
            getView().showTipNotification(ResManager.loadKDString("存在多个1级组织，请调整后再保存。", "OrgGroupSelectPlugin_4",
                    "taxc-tctb-formplugin"));
            return false;
        }

        //是否汇总纳税申报
        boolean isSummaryDeclaration = (boolean) this.getView().getParentView().getModel().getValue(SUMMARY_DECLARATION);
        boolean isStepSummary = (boolean)this.getView().getParentView().getModel().getValue(STEP_SUMMARY);
        //是否独立申报
        boolean isIndependentDeclaration = false;
        // Not summary declaration but step summary means a single org with no children; such a
        // tree is marked independent so the missing-subordinate check below is skipped for it.
        if(!isSummaryDeclaration && isStepSummary){
            List<TreeNode> subList = childList.isEmpty() ? null : childList.get(0).getChildren();
            if(subList != null && subList.size() > 0){
                getView().showTipNotification(ResManager.loadKDString("非汇总申报的逐级汇总方式下仅可配置一个税务组织，请修改。", "OrgGroupSelectPlugin_11",
                        "taxc-tctb-formplugin"));
                return false;
            }else{
                //逐级汇总只有一个组织
                isIndependentDeclaration = true;
            }
        }
        //税种类型
        String taxType = (String)this.getView().getParentView().getModel().getValue("taxtype");
        // Depth limit: two levels by default, three for qysds, zzs, sljsjj and cwbb. For zzs, top,
        // child and grandchild pass, and a fourth level fails.
        int maxlevle = 2;
        if ("qysds".equals(taxType) || "zzs".equals(taxType) || "sljsjj".equals(taxType) || "cwbb".equals(taxType)) {
            maxlevle = 3;
        }

        // Loads tax-main records for every node in the tree, root included, in one query so
        // verifyOrg can look them up by org id.
        Map<Long,DynamicObject> orgTaxMain = getTaxmainInfoMap(root);
        // Fetched once before the loop, even for tax types that never use it.
        String waterFundId = getWaterConstructionFundID();
        for(TreeNode node:childList){
            //处理税务组织的层级问题
            if(!isIndependentDeclaration && (node.getChildren() == null || node.getChildren().isEmpty())){
                getView().showErrorNotification(ResManager.loadKDString("未设置下级机构，请调整后再保存。", "OrgGroupSelectPlugin_5",
                        "taxc-tctb-formplugin"));
                return false;
            }
            // Counting starts at 1 for the top-level org, matching maxlevle.
            boolean result = exceedLevle(node, maxlevle, 1);
            if(result){
                if("qysds".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("企业所得税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_6",
                            "taxc-tctb-formplugin"));
                    return false;
                }
                if("zzs".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("增值税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_7",
                            "taxc-tctb-formplugin"));
                    return false;
                }
                if("sljsjj".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("水利建设基金汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_8",
                            "taxc-tctb-formplugin"));
                    return false;
                }
                if ("cwbb".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("财务报表汇总关系最多允许建立三级，请调整后保存。", "OrgGroupSelectPlugin_10",
                            "taxc-tctb-formplugin"));
                    return false;
                }
                getView().showErrorNotification(ResManager.loadKDString("汇总关系最多允许建立两级，请调整后再保存。", "OrgGroupSelectPlugin_12",
                        "taxc-tctb-formplugin"));
                return false;
            }
            //水利建设基金、财务报表需检查组织的纳税主体信息
            if(("sljsjj".equals(taxType) || "cwbb".equals(taxType))){
                boolean verifyBaseInfo = verifyOrg(taxType,node,orgTaxMain,waterFundId);
                if(!verifyBaseInfo)
                    return false;
            }
        }
        //企业所得税：居民企业核定征收的组织不允许设置汇总方案
        if("qysds".equals(taxType)) {
            boolean verifyCitIncludeDependent = verifyCit();
            if(!verifyCitIncludeDependent)
                return false;
        }

        //将选择的组织带回到主界面中
        getView().returnDataToParent(childList);
        return true;
    }

    @Override
    protected Map<String, String> goClickValidatorResult(List<String> selectIds) {
        String taxType = (String)this.getView().getParentView().getModel().getValue("taxtype");
        Map<String,String> validatorResult = new HashMap<String, String>(10);
        if("qysds".equals(taxType)){
            // Duplicate ids are removed before loading the qysds tax-main records for the Chinese
            // taxation system.
            List orgIds = selectIds.stream().map(v -> Long.parseLong(v)).distinct().collect(Collectors.toList());
            DynamicObject[] objects = TaxcMainBusiness.loadTaxcMainQysdsByOrgIds(orgIds, TaxationsysMappingEnum.CHN.getId());
            validatorResult = Stream.of(objects)
                    .filter(obj -> {
                        DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
                        // Only the first category entry is inspected; a record with no entries is
                        // kept out of the result.
                        if(taxTypes.size() > 0){
                            DynamicObject taxTypeObj = taxTypes.get(0);
                            return "jmqy".equals(taxTypeObj.getString("residenttype"))
                                    && "hdzs".equals(taxTypeObj.getString("levytype"));
                        }
                        return false;
                    }).collect(Collectors.toMap(k -> k.getString("taxorg.org.id"),
                            v -> v.getString("taxorg.org.name").concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。",
                                    "OrgGroupSelectPlugin_9", "taxc-tctb-formplugin"))));
        }
        return validatorResult;
    }

    /**
     * Re-reads the right tree instead of using validate's filtered list, so it covers every level,
     * not just the top-level orgs.
     */
    private boolean verifyCit() {
        //获取右侧树结构
        TreeNode root = getRoot(TREE_RIGHT);
        List<String> orgs = getTreeOrg(root);
        // Blank values are dropped; the rest are passed as org numbers to the qysds lookup.
        orgs = orgs.stream().filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.toList());
        getTreeOrgMap(root);
        DynamicObject[] objects = TaxcMainBusiness.loadTaxcMainQysdsByOrgNums(orgs, TaxationsysMappingEnum.CHN.getId());
        List<String> jmqyhdzsOrgList = Stream.of(objects)
                .filter(obj -> {
                    DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
                    if(taxTypes.size() > 0){
                        DynamicObject taxTypeObj = taxTypes.get(0);
                        return "jmqy".equals(taxTypeObj.getString("residenttype"))
                                && "hdzs".equals(taxTypeObj.getString("levytype"));
                    }
                    return false;
                }).map(v -> v.getString("taxorg.org.name")).collect(Collectors.toList());
        // All offending orgs are named in one message, joined with '、'.
        if(jmqyhdzsOrgList.size() > 0){
            String message = StringUtils.join(jmqyhdzsOrgList.toArray(), '、').concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。",
                    "OrgGroupSelectPlugin_9", "taxc-tctb-formplugin"));
            getView().showErrorNotification(message);
            return false;
        }
         return true;
    }

    /**
     * Pre-order walk that collects the node's own id and then every descendant's id.
     */
    private List<Long> getOrgIds(TreeNode root){
        List<Long> list = new ArrayList<>(10);
        list.add(Long.valueOf(root.getId()));
        if(root.getChildren() != null){
            for (TreeNode child : root.getChildren()) {
                list.addAll(getOrgIds(child));
            }
        }
        return list;
    }

    /**
     * 组织id:纳税主体基础信息
     */
    private Map<Long,DynamicObject> getTaxmainInfoMap(TreeNode root){
        List<Long> orgIds = getOrgIds(root);
        return getTaxmainInfoMap(orgIds);
    }

    private Map<Long,DynamicObject> getTaxmainInfoMap(List<Long> orgIds){
        // Restricts the load to the given orgs within the Chinese taxation system and fetches only
        // the fields verify reads.
        QFilter orgFilter = new QFilter("orgid", "in", orgIds);
        orgFilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tctb_tax_main", "orgid,categoryentryentity.taxtype,categoryentryentity.enable,qtsfentity.collectrate,qtsfentity.effectivestart,qtsfentity.effectiveend", orgFilter.toArray());
        // Keyed by the org reference's id; two records for one org make toMap throw
        // IllegalStateException.
        return Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("orgid.id"), dyn -> dyn));
    }

    /**
     * 获取地方水利建设基金的内码
     */
    private String getWaterConstructionFundID(){
        // Looks up the tax item by its fixed number and returns its id, which verify compares with
        // each qtsfentity collectrate id.
        QFilter taxcateFilter = new QFilter("number", "=", "0089");
        DynamicObject waterConstructionFund = BusinessDataServiceHelper.loadSingle("tpo_zspm", "id", taxcateFilter.toArray());
        return waterConstructionFund.getString("id");
    }
}

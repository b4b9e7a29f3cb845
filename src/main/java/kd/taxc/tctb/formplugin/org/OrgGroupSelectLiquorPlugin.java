/*
 * Checks the organisation tree a user builds in the right-hand tree of a selection form, then
 * hands it back to the parent form that holds a summary scheme. validate reads the tax type,
 * summary flags and validity dates from the parent view's model and checks the tree depth with
 * exceedLevle. For the sljsjj and cwbb tax types it also passes every node through verifyOrg and
 * verify, using tax-main records that getTaxmainInfoMap loads once. For qysds it rejects
 * organisations whose first category entry is residenttype jmqy with levytype hdzs, both on
 * selection in goClickValidatorResult and on save in verifyCit. Each failing check shows a
 * notification and returns false; only when all pass are the top-level nodes returned to the
 * parent.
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

public class OrgGroupSelectLiquorPlugin extends AbstractOrgGroupSelectPlugin {

	/** 树表单-右边树 */
	private static final String TREE_RIGHT = "tree_right";

	/** 汇总申报 */
	public static final String SUMMARY_DECLARATION = "summarydeclaration";

	/** 逐级汇总 */
	public static final String STEP_SUMMARY = "stepsummary";

	/**
	 * Returns true when any leaf below node sits deeper than maxLevle, counting node itself as
	 * currLevel; validate starts each top-level node at 1. For example, with maxLevle 2 and a
	 * chain A, B, C, the leaf C is reached at level 3, so 2 < 3 is true. That true result is
	 * passed straight back up and the remaining siblings are not visited.
	 */
	public boolean exceedLevle(TreeNode node, int maxLevle, int currLevel) {
		if ((node.getChildren() == null) || node.getChildren().isEmpty()) {
			// 孩子为空时 最大层级和当前层级比较 ， 同级的是允许的，所以最大层级小于当前层级才为true，否则为false
			return maxLevle < currLevel;
		}
		// 如果遍历完了孩子节点当前层级没超过最大层级，则无论同级孩子和孩子的孩子，都是不会超过最大的层级的，所以直接返回false不作处理即可
		for (TreeNode child : node.getChildren()) {
			boolean result = exceedLevle(child, maxLevle, currLevel + 1);
			if (result) {
				return result;
			}
		}
		return false;
	}

	/**
	 * Checks node first and then its children depth-first, stopping at the first organisation that
	 * fails verify. Because verify shows its own tip, one message appears per failing call. An
	 * organisation with no entry in taxmainDynsMap reaches verify as null and fails there.
	 */
	public boolean verifyOrg(String taxType, TreeNode node, Map<Long, DynamicObject> taxmainDynsMap,
			String waterFundId) {
		// Node ids are parsed as longs so they match the orgid.id keys built by getTaxmainInfoMap.
		Long orgId = Long.valueOf(node.getId());
		DynamicObject taxmainDyn = taxmainDynsMap.get(orgId);
		if ((node.getChildren() == null) || node.getChildren().isEmpty()) {
			return verify(taxmainDyn, node.getText(), taxType, waterFundId);
		}

		if (!verify(taxmainDyn, node.getText(), taxType, waterFundId)) {
			return false;
		}
		for (TreeNode child : node.getChildren()) {
			boolean result = verifyOrg(taxType, child, taxmainDynsMap, waterFundId);
			if (!result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only if taxMainInfo has a category entry whose taxtype matches the requested
	 * tax type ("qtsf" for "sljsjj", "cwbb" for "cwbb") and whose enable is not "0". For "sljsjj"
	 * it also needs a qtsfentity row for the fund id whose validity covers the scheme dates on the
	 * parent form. Each failure path shows a tip naming orgName.
	 */
	public boolean verify(final DynamicObject taxMainInfo, String orgName, String taxType,
			String waterConstructionFundID) {
		if (taxMainInfo == null) {
			getView().showTipNotification(
					ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。",
							"OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[] { orgName }));
			return false;
		}
		DynamicObjectCollection categoryEntryEntitys = taxMainInfo.getDynamicObjectCollection("categoryentryentity");
		// Set to 1 once a matching category entry is found. A disabled matching entry returns at
		// once, and no match at all fails below; any taxType other than these two leaves it at 0.
		int taxpanel = 0;
		for (DynamicObject categoryEntryEntity : categoryEntryEntitys) {
			if ("sljsjj".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"),
					"qtsf")) {
				taxpanel = 1;
				if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"), "0")) {
					getView().showTipNotification(
							ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。",
									"OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[] { orgName }));
					return false;
				}
			}
			if ("cwbb".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"),
					"cwbb")) {
				taxpanel = 1;
				if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"), "0")) {
					getView().showTipNotification(
							ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。",
									"OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[] { orgName }));
					return false;
				}
			}
		}
		if (taxpanel == 0) {
			getView().showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。",
					"OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[] { orgName }));
			return false;
		}

		// cwbb needs only the enabled category entry, so the fund checks below apply to sljsjj
		// alone.
		if (taxType.equalsIgnoreCase("cwbb")) {
			return true;
		}

		DynamicObjectCollection zspms = taxMainInfo.getDynamicObjectCollection("qtsfentity");
		int contain = 0;// 是否包括水利建设基金
		// Every row for the fund is kept, since an organisation may hold several dated rows and
		// one valid row is enough.
		List<DynamicObject> waterConFundZspm = new ArrayList<>();
		for (DynamicObject zspm : zspms) {
			if (StringUtil.equalsIgnoreCase(zspm.getDynamicObject("collectrate").getString("id"),
					waterConstructionFundID)) {
				contain = 1;
				waterConFundZspm.add(zspm);
			}
		}
		if (contain == 0) {
			getView().showTipNotification(ResManager.loadKDString("%s需先在“基础设置>税务组织管理>纳税主体信息-其他税费”中维护水利建设基金。",
					"OrgGroupSelectPlugin_1", "taxc-tctb-formplugin", new Object[] { orgName }));
			return false;
		}

		// 汇总方案有效期是否在水利建设基金有效期内
		int valid = 0;
		for (DynamicObject zspm : waterConFundZspm) {
			Date effectivestart = zspm.getDate("effectivestart");
			Date effectiveend = zspm.getDate("effectiveend");

			// The scheme's dates come from the parent view, so this form must be opened from one
			// whose model has effectdate and invaliddate.
			Date effectdate = (Date) getView().getParentView().getModel().getValue("effectdate");
			Date invaliddate = (Date) getView().getParentView().getModel().getValue("invaliddate");
			// A row with an end date passes when DateUtils.isEffectiveDate accepts the scheme
			// range against the row range. An open-ended row passes when it starts on or before
			// the scheme's effectdate; for example, a row starting on the first of a month covers
			// a scheme starting that same day.
			if (effectiveend != null && invaliddate != null
					&& DateUtils.isEffectiveDate(effectdate, invaliddate, effectivestart, effectiveend)) {
				valid = 1;
				continue;
			} else if (effectiveend == null && effectdate != null
					&& (effectivestart.before(effectdate) || effectivestart.getTime() == effectdate.getTime())) {
				valid = 1;

			}
		}
		if (valid == 0) {
			getView().showTipNotification(
					ResManager.loadKDString(
							"汇总方案的有效期起止不在“基础设置>税务组织管理>纳税主体信息>税种信息>其他税费卡片”的“地方水利建设基金”有效期起止时间范围内。",
							"OrgGroupSelectPlugin_2", "taxc-tctb-formplugin", new Object[] { orgName }));
			return false;
		}

		return true;
	}

	/**
	 * Steps run in a fixed order and stop at the first failure. The order is the empty-tree check,
	 * the single-organisation rule, then the depth limit and per-node checks for each top-level
	 * node, and finally the qysds check over the whole tree.
	 */
	@Override
	public boolean validate() {
		TreeNode root = getRoot(TREE_RIGHT);
		List<TreeNode> childList = root.getChildren();
		if (childList == null || childList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先添加组织。", "OrgGroupSelectPlugin_3",
					"taxc-tctb-formplugin", new Object[] {}));
			return false;
		}
		// Nodes with blank text or long text are dropped from checking and from the data returned.
		// The empty check above ran before this filter, so the list can be empty here.
		childList = childList.stream()
				.filter(x -> StringUtils.isNotBlank(x.getText()) && StringUtils.isNotBlank(x.getLongText()))
				.collect(Collectors.toList());

		boolean isSummaryDeclaration = (boolean) getView().getParentView().getModel().getValue(SUMMARY_DECLARATION);
		boolean isStepSummary = (boolean) getView().getParentView().getModel().getValue(STEP_SUMMARY);

		// 非汇总方式不允许设置子组织
		boolean isIndependentDeclaration = false; // 是否独立申报-是：独立申报
		// When summary declaration is off but step summary is on, the tree may hold only one
		// top-level organisation with no children. Two top-level nodes, or one node with a child,
		// fail.
		if (!isSummaryDeclaration && isStepSummary) {
			List<TreeNode> subList = childList.isEmpty() ? null : childList.get(0).getChildren();
			if (childList.size() > 1 || subList != null && subList.size() > 0) {
				getView().showTipNotification(ResManager.loadKDString("非汇总申报的逐级汇总方式下仅可配置一个税务组织，请修改。",
						"OrgGroupSelectPlugin_11", "taxc-tctb-formplugin", new Object[] {}));
				return false;
			}
			isIndependentDeclaration = true;
		}

		// 企业所得税、增值税、水利建设基金、财务报表汇总层级不许超过三级，其它两个级别
		String taxType = (String) getView().getParentView().getModel().getValue("taxtype");
		// The limit counts the top-level node as level 1, so 2 allows one level of children under
		// it and 3 also allows grandchildren.
		int maxlevle = 2;
		if ("qysds".equals(taxType) || "zzs".equals(taxType) || "sljsjj".equals(taxType)
				|| "cwbb".equals(taxType)) {
			maxlevle = 3;
		}

		// Tax-main records and the fund id are loaded once before the loop. Loading starts from
		// the root, so every node in the tree has its record looked up.
		Map<Long, DynamicObject> orgTaxMain = getTaxmainInfoMap(root);
		String waterFundId = getWaterConstructionFundID();
		for (TreeNode node : childList) {
			boolean result = exceedLevle(node, maxlevle, 1);
			if (result) {
				if ("qysds".equals(taxType)) {
					getView().showErrorNotification(
							ResManager.loadKDString("企业所得税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_6",
									"taxc-tctb-formplugin", new Object[] {}));
					return false;
				} else if ("zzs".equals(taxType)) {
					getView().showErrorNotification(
							ResManager.loadKDString("增值税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_7",
									"taxc-tctb-formplugin", new Object[] {}));
					return false;
				} else if ("sljsjj".equals(taxType)) {
					getView().showErrorNotification(
							ResManager.loadKDString("水利建设基金汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_8",
									"taxc-tctb-formplugin", new Object[] {}));
					return false;
				} else if ("cwbb".equals(taxType)) {
					getView().showErrorNotification(
							ResManager.loadKDString("财务报表汇总关系最多允许建立三级，请调整后保存。", "OrgGroupSelectPlugin_10",
									"taxc-tctb-formplugin", new Object[] {}));
					return false;
				} else {
					getView().showErrorNotification(
							ResManager.loadKDString("汇总关系最多允许建立两级，请调整后再保存。", "OrgGroupSelectPlugin_12",
									"taxc-tctb-formplugin", new Object[] {}));
					return false;
				}
			}
			// Only sljsjj and cwbb get the per-organisation tax-main checks.
			if (("sljsjj".equals(taxType) || "cwbb".equals(taxType))
					&& !verifyOrg(taxType, node, orgTaxMain, waterFundId)) {
				return false;
			}
		}
		if ("qysds".equals(taxType) ) {
			if (verifyCit() ==false ) {
				return false;
			}
		}
		// Only the filtered top-level nodes are returned, each carrying its own subtree.
		getView().returnDataToParent(childList);
		return true;

	}

	/**
	 * Called with the ids of the organisations being selected. For qysds it returns a message
	 * keyed by organisation id for each organisation whose first category entry is residenttype
	 * jmqy with levytype hdzs. For any other tax type the map stays empty.
	 */
	@Override
	protected Map<String, String> goClickValidatorResult(List<String> selectIds) {
		String taxType = (String) getView().getParentView().getModel().getValue("taxtype");
		Map<String, String> validatorResult = new HashMap<>(10);
		if ("qysds".equals(taxType)) {
			// Duplicate selected ids are removed before loading.
			List<Long> orgIds = selectIds.stream().map(v -> Long.parseLong(v)).distinct().collect(Collectors.toList());
			DynamicObject[] objects = TaxcMainBusiness.loadTaxcMainQysdsByOrgIds(orgIds, TaxationsysMappingEnum.CHN.getId());
			validatorResult  = Stream.of(objects).filter(obj -> {
				DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
				if (taxTypes.size() > 0) {
					DynamicObject taxTypeObj = taxTypes.get(0);
					return  "jmqy".equals(taxTypeObj.getString("residenttype")) && "hdzs".equals(taxTypeObj.getString("levytype"))  ;
				}
				return false;
			}).collect(Collectors.toMap(k -> k.getString("taxorg.org.id"), v -> v.getString("taxorg.org.name")
					.concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。",
							"OrgGroupSelectPlugin_9", "taxc-tctb-formplugin", new Object[] {}))));

		}
		return validatorResult;
	}

	/**
	 * Applies the same jmqy and hdzs rule at save time to every organisation string getTreeOrg
	 * returns for the right tree, with blanks dropped. It shows one error listing all offending
	 * organisation names joined by '、'.
	 */
	private boolean verifyCit()  {
		TreeNode root = getRoot(TREE_RIGHT);
		List<String> orgs = getTreeOrg(root);
		orgs =orgs.stream().filter(x->StringUtils.isNotBlank(x)).collect(Collectors.toList());
		getTreeOrgMap(root);
		DynamicObject[] objects = TaxcMainBusiness.loadTaxcMainQysdsByOrgNums(orgs, TaxationsysMappingEnum.CHN.getId());
		List<String>  jmqyhdzsOrgList  = Stream.of(objects).filter(obj -> {
			DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
			if (taxTypes.size() > 0) {
				DynamicObject taxTypeObj = taxTypes.get(0);
				return  "jmqy".equals(taxTypeObj.getString("residenttype")) && "hdzs".equals(taxTypeObj.getString("levytype"))  ;
			}
			return false;
		}).map( v-> v.getString("taxorg.org.name")).collect(Collectors.toList());
		if (jmqyhdzsOrgList.size() > 0) {
            String message = StringUtils.join(jmqyhdzsOrgList.toArray(), '、').concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。",
                    "OrgGroupSelectPlugin_9", "taxc-tctb-formplugin", new Object[] {})) ;
			getView().showErrorNotification(message);	
			return false;
		}
		return true;
	}

	/**
	 * Collects ids in pre-order, root first and including the root itself; a null child list ends
	 * the recursion.
	 */
	private List<Long> getOrgIds(TreeNode root) {
		List<Long> list = new ArrayList<Long>(10);
		list.add(Long.valueOf(root.getId()));
		if ((root.getChildren() != null)) {
			for (TreeNode child : root.getChildren()) {
				list.addAll(getOrgIds(child));
			}
		}
		return list;
	}

	private Map<Long, DynamicObject> getTaxmainInfoMap(TreeNode root) {
		List<Long> orgIds = getOrgIds(root);
		return getTaxmainInfoMap(orgIds);
	}

	/**
	 * Loads tctb_tax_main rows for the ids within the CHN taxation system, reading only the fields
	 * verify uses, and keys them by orgid.id. Organisations with no row are absent from the map.
	 */
	private Map<Long, DynamicObject> getTaxmainInfoMap(List<Long> orgIds) {
		QFilter orgFilter = new QFilter("orgid", "in", orgIds);
		orgFilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
		DynamicObject[] dyns = BusinessDataServiceHelper.load("tctb_tax_main",
				"orgid,categoryentryentity.taxtype,categoryentryentity.enable,qtsfentity.collectrate,qtsfentity.effectivestart,qtsfentity.effectiveend",
				orgFilter.toArray());
		return Arrays.stream(dyns)
				.collect(Collectors.toMap(dyn -> dyn.getLong("orgid.id"), dyn -> dyn));
	}

	/**
	 * Looks up the tpo_zspm record by number "0089" and returns its id, which verify compares with
	 * each qtsfentity row's collectrate id.
	 */
	private String getWaterConstructionFundID() {
		QFilter taxcateFilter = new QFilter("number", "=", "0089");
		// 水利建设基金
		DynamicObject waterConstructionFund = BusinessDataServiceHelper.loadSingle("tpo_zspm", "id",
				taxcateFilter.toArray());
		return waterConstructionFund.getString("id");
	}

}

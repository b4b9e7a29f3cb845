/*
 * Drives a two-tree picker in which dimensions are chosen on the left and arranged into a
 * hierarchy on the right. On open it reads the first entry of the "orgNode" custom parameter and
 * checks which dimensions the organization's ZZS share plans name, to decide which of the two tabs
 * to show. The left tree is filled from accounting organizations or business-dimension mappings,
 * and the right tree is rebuilt from the "listNode" parameter. The go and back buttons edit the
 * right tree through the base plugin's cached nodes. Confirm validates the right tree depth by
 * depth, returns its top-level nodes to the parent and closes the view.
 */
package kd.taxc.tctb.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.common.helper.OrgServiceHelper;
import kd.taxc.common.plugin.AbstractTreePlugin;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;

/**
 * 维度选择：左侧树按页签加载核算组织【bos_org】或业务维度【tctb_orgmapentity】，
 * 选入右侧树后校验层级配置并返回给父页面。
 **/
public class OrgGroupDimensionSelectPlugin extends AbstractTreePlugin implements TabSelectListener {

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String CODE = "code";
	private static final String TYPE = "type";
	private static final String CLASS = "class";
	private static final String PARENTID = "parentid";
	private static final String TAB_AP = "tabap"; //页签控件
	private static final String TAB_ORG = "tab_org"; //核算组织页签
	private static final String TAB_DIM = "tab_dim"; //业务维度页签
	private static final String ORG_ID = "orgid";
	private static final String ORG_NAME = "orgname";
	private static final String BTN_GO = "btngo"; //→
	private static final String BTN_BACK = "btnback"; //←
	private static final String TREE_LEFT = "tree_left"; //左侧树形控件
	private static final String TREE_RIGHT = "tree_right"; //右侧树形控件
	private static final String BTN_OK = "btnok"; //确认
	private static final String ACCOUNTORG = "accountorg"; //核算组织
	private static final String BUSINESSDIMENSION = "businessdimension"; //业务维度
	/**
	 * An incoming node whose parentid is "0" or missing is attached under the right tree's "-1"
	 * root instead.
	 */
	private static final String FIRST_ROOT_ID = "0";
	/**
	 * Buttons whose keys start with either search prefix are passed on to the base plugin's click
	 * handling.
	 */
	private static final String SEARCH_BEFORE = "searchbefore_";
	private static final String SEARCH_NEXT = "searchnext_";
	private static final String TYPE_DIM = "tctb_orgmapentity";
	private static final String TYPE_ORG = "bos_org";
	/**
	 * Keys of the custom parameters the parent page supplies: the organization entry and the
	 * existing right-tree nodes.
	 */
	private static final String ORGNODE = "orgNode";
	private static final String LISTNODE = "listNode";
	/**
	 * Share plan entry and its field, which holds a comma-separated list of dimension keys such as
	 * "accountorg,businessdimension".
	 */
	private static final String RULEENTITY = "ruleentity";
	private static final String RULE_PROVISIONDIMENSION = "rule.provisiondimension";


	/**
	 * A tab is visible only if its dimension key appears in some share plan rule. If neither
	 * appears, both tabs stay hidden and the left tree is not loaded, but the right tree is still
	 * loaded. When both appear, the org tab's tree is loaded first.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		JSONObject orgObj = getCustomParams();
		if (orgObj != null && orgObj.containsKey(ORG_ID)) {
			// Long.parseLong throws if the orgid value is not a plain number.
			Long orgId = Long.parseLong(orgObj.getString(ORG_ID));
			String orgName = orgObj.getString(ORG_NAME);
			List<String> provdimensionList = querySharePlanByOrgId(orgId);
			boolean orgTabVal = provdimensionList.contains(ACCOUNTORG);
			boolean dimTabVal = provdimensionList.contains(BUSINESSDIMENSION);
			getView().setVisible(orgTabVal, TAB_ORG);
			getView().setVisible(dimTabVal, TAB_DIM);

			//加载左侧树
			if (orgTabVal || dimTabVal) {
				String defaultTabKey = orgTabVal? TAB_ORG : TAB_DIM;
				loadLeftTree(defaultTabKey);
			}
			//加载右侧树
			loadRightTree(orgName);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tabap = this.getView().getControl(TAB_AP);
		tabap.addTabSelectListener(this);

		// Click, check and drag listeners are registered on the right tree only, while both trees
		// get the base plugin's enter listener.
		TreeView rightTreeView = this.getView().getControl(TREE_RIGHT);
		rightTreeView.addTreeNodeClickListener(this);
		rightTreeView.addTreeNodeCheckListener(this);
		addTreeNodeDragListener(TREE_RIGHT);
		super.addEnterListener(TREE_LEFT,TREE_RIGHT);
		this.addClickListeners(BTN_GO,BTN_BACK,BTN_OK);
	}

	/**
	 * The checks are independent ifs, so a key matches at most one of them. For the OK button, the
	 * view closes only when validate succeeds, and validate has already sent the data to the
	 * parent by then.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_GO.equals(key)) {
			goClick();
		} else if (BTN_BACK.equals(key)) {
			backClick();
		}

		if (key.startsWith(SEARCH_BEFORE) || key.startsWith(SEARCH_NEXT)) {
			//执行查询事件
			super.click(evt);
		}

		if (BTN_OK.equals(key)) {
			if (!validate()) {
				return;
			}
			this.getView().close();
		}

	}

	/**
	 * Validation starts at level 4, so at most four depths of nodes below the root are accepted.
	 * The root's direct children (depth 1) reach the level-0 check only if a fifth depth exists.
	 */
	private boolean validate() {
		TreeNode root = getRoot(TREE_RIGHT);
		List<TreeNode> twoChildList = root.getChildren();
		if (CollectionUtils.isEmpty(twoChildList)) {
			getView().showTipNotification(ResManager.loadKDString("请添加维度。", "OrgGroupDimensionSelectPlugin_0", "taxc-tctb-formplugin", new Object[0]));
			return false;
		}
		// The shared set records which class has already been used at a shallower depth.
		boolean isValid = validChildNodes(twoChildList, 4, new HashSet<>());
		if (isValid) {
			this.getView().returnDataToParent(twoChildList);
		}
		return isValid;
	}

	/**
	 * Validates all nodes at one depth together, across different parents. If the first node is an
	 * org node, every node must be an org node and the depth is keyed by "bos_org". Otherwise all
	 * nodes must share one class, meaning one mapping group, and that class is the key. A key seen
	 * at a shallower depth fails the check. For example, orgs at depth 1 and dimension values of
	 * mapping M at depth 2 pass, but M again at depth 3 fails.
	 */
	private boolean validChildNodes(List<TreeNode> childList, int level, Set<String> parentSet) {
		if (level <= 0) {
			getView().showTipNotification(ResManager.loadKDString("暂不支持多层级业务维度，请修改维度配置。", "OrgGroupDimensionSelectPlugin_1", "taxc-tctb-formplugin", new Object[0]));
			return false;
		}
		// Callers pass only non-empty lists, so get(0) is safe here.
		String nodeType = (String) ((Map) childList.get(0).getData()).get(TYPE);
		String parentStr;
		if (TYPE_ORG.equals(nodeType)) {
			if (childList.stream().map(node -> (String) ((Map) node.getData()).get(TYPE)).distinct().count() > 1){
				getView().showTipNotification(ResManager.loadKDString("暂不支持多层级核算组织，请修改维度配置。", "OrgGroupDimensionSelectPlugin_2", "taxc-tctb-formplugin", new Object[0]));
				return false;
			}
			parentStr = TYPE_ORG;
		} else {
			if (childList.stream().map(node -> (String) ((Map) node.getData()).get(CLASS)).distinct().count() > 1) {
				getView().showTipNotification(ResManager.loadKDString("暂不支持多层级核算组织，请修改维度配置。", "OrgGroupDimensionSelectPlugin_2", "taxc-tctb-formplugin", new Object[0]));
				return false;
			}
			parentStr = (String) ((Map) childList.get(0).getData()).get(CLASS);
		}

		if (parentSet.contains(parentStr)) {
			getView().showTipNotification(ResManager.loadKDString("暂不支持多层级业务维度，请修改维度配置。", "OrgGroupDimensionSelectPlugin_3", "taxc-tctb-formplugin", new Object[0]));
			return false;
		} else {
			parentSet.add(parentStr);
		}

		boolean validValue = true;
		List<TreeNode> subChildList = new ArrayList<>();
		// Collects the children of every node at this depth into the next depth's list, skipping
		// nodes whose children list is null.
		childList.stream().filter(threeNode -> threeNode.getChildren() != null).forEach(threeNode -> subChildList.addAll(threeNode.getChildren()));
		if (!CollectionUtils.isEmpty(subChildList)) {
			validValue = validChildNodes(subChildList, level - 1, parentSet);
		}
		return validValue;
	}

	/**
	 * Needs at least one selected left node and exactly one checked right node, which becomes the
	 * parent. Copies of the left nodes, with the same id, text and data, are added both to the
	 * cached right node and to the view, so the cache stays in step with what is shown.
	 */
	public void goClick() {
		TreeView leftTreeView = this.getView().getControl(TREE_LEFT);
		List<String> selectIds = leftTreeView.getTreeState().getSelectedNodeId();

		if (selectIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "OrgGroupDimensionSelectPlugin_4", "taxc-tctb-formplugin", new Object[0]));
			return;
		}

		List<String> currIds = this.getView().<TreeView>getControl(TREE_RIGHT).getTreeState().getCheckedNodeIds();
		if (EmptyCheckUtils.isEmpty(currIds) || currIds.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("请在右侧选择一个维度作为上级。", "OrgGroupDimensionSelectPlugin_5", "taxc-tctb-formplugin", new Object[0]));
			return;
		}
		String currId = currIds.get(0);
		TreeNode currNode = getNode(TREE_RIGHT, currId);

		for (String nodeId : selectIds) {
			TreeNode treeMode = getNode(TREE_LEFT, nodeId);
			// Selected ids not found in the left tree's cache are skipped.
			if (treeMode == null) {
				continue;
			}
			TreeNode node = new TreeNode();
			node.setId(treeMode.getId());
			node.setText(treeMode.getText());
			node.setParentid(currNode.getId());
			node.setData(treeMode.getData());
			currNode.addChild(node);
			super.addNode(TREE_RIGHT, currId, node);
		}
		super.expand(TREE_RIGHT, currId);
	}

	/**
	 * Selecting the "-1" root clears the whole right tree and re-adds an empty root. Otherwise
	 * each selected id is removed from the cached root and from the view. Afterwards the root is
	 * clicked so the tree keeps a current node.
	 */
	public void backClick() {

		TreeView rightTreeView = this.getView().getControl(TREE_RIGHT);
		List<String> selectIds = rightTreeView.getTreeState().getSelectedNodeId();
		rightTreeView.deleteNodes(selectIds);
		if (selectIds.contains("-1")) {
			TreeNode rootNode = getNode(TREE_RIGHT, "-1");
			rootNode.setChildren(null);
			rightTreeView.deleteAllNodes();
			rightTreeView.addNode(rootNode);
			setRoot(TREE_RIGHT, rootNode);
		} else {
			TreeNode root = getRoot(TREE_RIGHT);
			for (String id : selectIds) {
				root.deleteChildNode(id);
			}
			rightTreeView.deleteNodes(selectIds);
			setRoot(TREE_RIGHT, root);
		}
		rightTreeView.treeNodeClick("", "-1");
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		String tabKey = event.getTabKey();
		// The left tree is rebuilt on every switch to one of the two tabs. Other tab keys are
		// ignored.
		if (TAB_ORG.equals(tabKey) || TAB_DIM.equals(tabKey)) {
			loadLeftTree(tabKey);
		}
		
	}

	/**
	 * Only the first element of the "orgNode" array is used. Null is returned when the array is
	 * missing or empty, and callers then load nothing that depends on it.
	 */
	public JSONObject getCustomParams() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		JSONArray selectNodes = (JSONArray) customParams.get(ORGNODE);
		if (selectNodes != null && selectNodes.size() > 0) {
			return selectNodes.getJSONObject(0);
		}
		return null;
	}

	/**
	 * 加载左侧树
	 * @param tabKey tab签key
	 */
	public void loadLeftTree(String tabKey) {
		// Both tabs build a "-1" root with an empty parent id, opened and disabled. If tabKey
		// matches neither tab, only that root is bound.
		JSONObject orgObj = getCustomParams();
		if (orgObj != null && orgObj.containsKey(ORG_ID)) {
			Long orgId = Long.parseLong(orgObj.getString(ORG_ID));
			String orgName = orgObj.getString(ORG_NAME);
			TreeNode rootLeft = new TreeNode();
			rootLeft.setId("-1");
			rootLeft.setParentid("");
			rootLeft.setIsOpened(true);
			rootLeft.setDisabled(true);
			List<TreeNode> listNode = new ArrayList<>();
			if (TAB_ORG.equals(tabKey)) {
				rootLeft.setText(orgName);
				// Each accounting organization becomes a direct, enabled child of the root.
				// buildTreeNode sets its class to its own id.
				DynamicObject[] orgList = queryAccountingOrgIdByTaxcOrgId(orgId);
				if (Objects.nonNull(orgList) && orgList.length > 0){
					for (DynamicObject org : orgList){
						String id = org.getString("id");
						String name = org.getString("name");
						String number = org.getString("number");
						Map<String, String> data = new HashMap<>();
						data.put(CODE, number);
						data.put(NAME, name);
						data.put(TYPE, TYPE_ORG);
						TreeNode leftRoot = buildTreeNode(id, data, "-1", false);
						listNode.add(leftRoot);
					}
				}
			} else if (TAB_DIM.equals(tabKey)) {
				rootLeft.setText(ResManager.loadKDString("业务维度", "OrgGroupDimensionSelectPlugin_6", "taxc-tctb-formplugin", new Object[0]));
				// The current time is passed as both dates to queryOrgMapRelations.
				Date now = new Date();
				DynamicObjectCollection orgMapObjects =
					OrgMapRelationBusiness.queryOrgMapRelations(orgId, BaseTaxCategory.ZZS, now, now);
				// groupingBy returns a HashMap, so mapping groups appear in that map's iteration
				// order, not in query order.
				Map<String, List<DynamicObject>> map = orgMapObjects.stream().
					collect(Collectors.groupingBy(r -> r.getString("group.mapobject.number"), Collectors.toList()));
				for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()){
					String mappingNumber = entry.getKey();
					List<DynamicObject> values = entry.getValue();
					// A group with three rows yields four nodes: one disabled mapping node under
					// the root and three enabled value nodes under it. Each value node's class is
					// the mapping id.
					if (values.size() > 0) {
						DynamicObject firstObj = values.get(0);
						String mappingId = firstObj.getString("group");
						String mappingName = firstObj.getString("group.mapobject.name");
						Map<String, String> data = new HashMap<>();
						data.put(CODE, mappingNumber);
						data.put(NAME, mappingName);
						data.put(TYPE, TYPE_DIM);
						TreeNode leftRoot = buildTreeNode(mappingId, data, "-1", true);
						listNode.add(leftRoot);

						for (DynamicObject value : values) {
							String subId = value.getString("entryentity.businessid");
							String subNumber = value.getString("entryentity.businessnumber");
							String subName = value.getString("entryentity.businessname");
							Map<String, String> subData = new HashMap<>();
							subData.put(CODE, subNumber);
							subData.put(NAME, subName);
							subData.put(TYPE, TYPE_DIM);
							TreeNode leftSubRoot = buildTreeNode(subId, subData, mappingId, false);
							listNode.add(leftSubRoot);
						}
					}
				}
			}

			List<TreeNode> treeNodes = new ArrayList<>();
			treeNodes.add(rootLeft);
			treeNodes.addAll(listNode);
			bind(TREE_LEFT, treeNodes);
			// The tree is bound first, and then every node is expanded starting from the cached
			// root.
			TreeUtils.expandAll((TreeView) this.getView().getControl(TREE_LEFT), getRoot(TREE_LEFT));
		}
	}

	/**
	 * 加载右侧树
	 * @param rootName 右侧树根节点名称
	 */
	public void loadRightTree(String rootName) {
		// The class of pre-existing nodes comes straight from the parent's JSON, and
		// validChildNodes relies on it. For example, {"id":"12","parentid":"0"} becomes a child of
		// "-1".
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		JSONArray jsonArray = (JSONArray) customParams.get(LISTNODE);
		List<TreeNode> listNode = new ArrayList<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			TreeNode node = new TreeNode();
			node.setId(jsonObj.getString(ID));
			node.setText(jsonObj.getString(NAME));
			String parentid = jsonObj.getString(PARENTID);
			parentid = parentid != null && !FIRST_ROOT_ID.equals(parentid) ? parentid : "-1";
			node.setParentid(parentid);
			Map<String, String> data = new HashMap<>();
			data.put(NAME,jsonObj.getString(NAME));
			data.put(CODE,jsonObj.getString(CODE));
			data.put(TYPE,jsonObj.getString(TYPE));
			data.put(CLASS,jsonObj.getString(CLASS));
			node.setData(data);
			listNode.add(node);
		}
		TreeNode rootRight = new TreeNode();
		rootRight.setId("-1");
		rootRight.setText(rootName);
		rootRight.setParentid("");
		List<TreeNode> nodeList = new ArrayList<>();
		nodeList.add(rootRight);
		nodeList.addAll(listNode);
		rootRight.setIsOpened(true);
		bind(TREE_RIGHT, nodeList);
		// The root is focused and clicked, which gives goClick a default right node to attach
		// under.
		TreeView treeView = this.getControl(TREE_RIGHT);
		treeView.focusNode(rootRight);
		treeView.treeNodeClick(null, rootRight.getId());
	}


	/**
	 * Returns null when the service call fails or returns no ids. loadLeftTree treats that the
	 * same as an empty result.
	 */
	private DynamicObject[] queryAccountingOrgIdByTaxcOrgId(Long orgId){
		TaxResult<List<Long>> orgResult = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orgId);
		if (orgResult.isSuccess() && orgResult.getData() != null && orgResult.getData().size() > 0) {
			List<Long> orgIds = orgResult.getData();
			return OrgServiceHelper.getOrgListByIds(orgIds);
		}
		return null;
	}
	
	/**
	 * 查询分摊计划维度配置
	 * @param orgId 组织id
	 * @return 分摊计划中配置的计提维度列表
	 */
	private List<String> querySharePlanByOrgId(Long  orgId){
		List<String> provdimensionList = new ArrayList<>();
		DynamicObjectCollection docs = ProvisionSharePlanBusiness.querySharePlanByOrgIdsAndCategoryId(Collections.singletonList(orgId),
				BaseTaxCategory.ZZS);
		if (!Objects.isNull(docs) && docs.size() > 0){
			for(DynamicObject shareObj : docs){
				DynamicObjectCollection plans = shareObj.getDynamicObjectCollection(RULEENTITY);
				List<String> provList = plans.stream()
						.map(v -> v.getString(RULE_PROVISIONDIMENSION))
						.filter(v -> v != null && !v.isEmpty())
						.flatMap(v -> Arrays.stream(v.split(",")))
						.filter(s -> !s.isEmpty())
						.distinct()
						.collect(Collectors.toList());
				provdimensionList.addAll(provList);
			}
		}
		return provdimensionList;
	}

	/*封装树的节点信息*/
    private static TreeNode buildTreeNode(String id, Map<String, String> data, String parentId, boolean disabled) {
       TreeNode treeRoot = new TreeNode();
       treeRoot.setId(id);
       treeRoot.setText(data.get(NAME));
       treeRoot.setParentid(parentId);
       treeRoot.setDisabled(disabled);
       if (TYPE_ORG.equalsIgnoreCase(data.get(TYPE))){
    	   data.put(CLASS, id);
       }else {
    	   data.put(CLASS, parentId);
       }
       treeRoot.setData(data);
       return treeRoot;
    }

}

/*
 * Builds and drives a license-group tree list: the tree is rebuilt on initialization from queried
 * group nodes, filtered by quotation mode and purchase data, and labelled with assigned and total
 * license counts. The selected tree node narrows the list through setFilter, which also pins rows
 * to the current license version. The "addapply" operation validates the selected rows against the
 * chosen group and then opens a new license-apply form. The "viewapply" operation opens the
 * license-apply list. The tree model's current node id is the shared state linking tree, filter
 * and apply actions.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.list.query.QueryFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

/**
 * 授权中心插件
 *
 */
public class LicenseGroupList2Plugin extends StandardTreeListPlugin {
    private static final String TREE_VIEW = "treeview";
    private static final String BILL_LIST_STAP = "billlistap";


    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        // Replaces the standard view so a tree refresh re-fires a node click rather than reloading
        // nodes, keeping the hand-built tree intact.
        TreeListView treeListView = new TreeListView() {
            @Override
            public void refreshTreeView() {

                String nodeId = (String) this.treeModel.getCurrentNodeId();
                // With no current node there is nothing to re-select.
                if (StringUtils.isBlank(nodeId))
                    return;
                TreeNode node = this.treeModel.getRoot();
                if (node != null) {
                    treeview.focusNode(node);
                    // Clicks the current node under the root's parent id, which re-runs the list
                    // filter for that node.
                    treeview.treeNodeClick(node.getParentid(), nodeId);
                }
            }
        };
        e.setView(treeListView);
        super.createTreeListView(e);
    }



    @Override
    public void initializeTree(EventObject evt) {
        buildTree();
    }
    @Override
    public void setFilter(SetFilterEvent e){
        List<QFilter> filters = e.getQFilters();
        for(QFilter q:filters){
            // Only the group filter is rewritten; its value becomes the first two digits of the
            // node id, e.g. node "3801" filters group 38.
            if(q.getProperty().equals("group")){
                //获取当前选中分组ID
                String currentNodeId = getTreeModel().getCurrentNodeId().toString();
                String rootNodeId = this.getTreeModel().getRoot().getId();
                // The root "01" is not a real group, so the first child stands in, e.g. a first
                // child "34" gives 34; with no children the filter keeps its value.
                if (rootNodeId.equals(currentNodeId)) {
                    TreeNode firstChild = getFirstChildOfRoot();
                    if (firstChild != null) {
                        q.__setValue(Long.parseLong(firstChild.getId().substring(0, 2)));
                    }
                } else if (currentNodeId != null) {
                    q.__setValue(Long.parseLong(currentNodeId.substring(0, 2)));

                }
            }
        }
        String ver = TaxcLicenseBusiness.getLicenseVersion();
        // Appended after the loop so it is not touched by the group rewrite.
        e.getQFilters().add(new QFilter("ver","=",ver));
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Operate keys are matched exactly; any other key is ignored here.
        if (key.equals("addapply")) {
            addLicenseApply();
        } else if (key.equals("viewapply")) {
            viewLicenseApply();
        }
    }


    protected void addLicenseApply() {
        if (!checkBeforeAddLicenseApply()) {
            return;
        }

        // The group id passed on is normalized, so any "38…" child node is sent as "38".
        List<Long> ids = getSelectIds();
        String nodeId = getNodeId(getTreeModel());
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("groupid", nodeId);
        // The close callback is keyed "addLicenseApply", but closedCallBack only runs the base
        // handling.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addLicenseApply"));
        this.getView().showForm(showParameter);
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own message: root node,
     * cancelled rows, one enterprise, no pending application, enough licenses.
     */
    protected boolean checkBeforeAddLicenseApply() {
        //授权不能根授权
        String rootid = getTreeModel().getRoot().getId();
        String nodeId = getNodeId(getTreeModel());
        if (rootid.equals(nodeId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择对应分组，才能授权。", "LicenseGroupListPlugin_0", "taxc-tctb-formplugin"));
            return false;
        }

        List<Long> ids = getSelectIds();

        //不能选已注销的数据-不能选不在同一个企业的数据-不能选申请受理中的数据-超出部署总量或剩余分组数
        //查出当前所有的数据
        DynamicObject[] coll = TaxcLicenseBusiness.queryTaxLicenseByIds(ids);
        //分组一下
        Map<String, List<DynamicObject>> groupMap = Stream.of(coll).collect(Collectors.groupingBy(obj -> obj.getString("licensestatus")));
        // Rows with status "C" are the cancelled ones the message refers to.
        List<DynamicObject> canceledList = groupMap.getOrDefault("C", new ArrayList<>(1));
        if (canceledList.size() > 0) {
            this.getView().showMessage(ResManager.loadKDString("所选择的数据中包含了状态是“已注销”的数据，不能对“已注销”的数据进行操作，请重新选择。", "LicenseGroupListPlugin_1", "taxc-tctb-formplugin"));
            return false;
        }
        //判断是否同一企业
        Optional<String> checkUnifiedsocialcodeOpt = TaxcLicenseBusiness.checkUnifiedsocialcode(coll);
        if (checkUnifiedsocialcodeOpt.isPresent()) {
            this.getView().showMessage(checkUnifiedsocialcodeOpt.get());
            return false;
        }
        //检查是否有申请受理中的
        Optional<String> checkOnTheWayOpt = TaxcLicenseBusiness.checkOnTheWay(ids);
        if (checkOnTheWayOpt.isPresent()) {
            this.getView().showMessage(checkOnTheWayOpt.get());
            return false;
        }

        List<DynamicObject> cancelList = groupMap.getOrDefault("B", new ArrayList<>(1));
        // Rows with status "B" are subtracted and passed separately, e.g. 5 selected with 2 in "B"
        // gives applyCount 3 and 2.
        int applyCount = ids.size() - cancelList.size();
        // nodeId must be numeric here; getNodeId has already cut "38…" ids to "38".
        Optional<String> checkLicenseEnoughOpt = TaxcLicenseBusiness.checkLicenseEnough(Long.parseLong(nodeId), applyCount, cancelList.size());
        if (checkLicenseEnoughOpt.isPresent()) {
            this.getView().showMessage(checkLicenseEnoughOpt.get());
            return false;
        }

        return true;
    }

    /**
     * Returns primary keys of the selected list rows in selection order; an empty selection yields
     * an empty list.
     */
    protected List<Long> getSelectIds() {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listRow : listSelectedRowCollection) {
            ids.add((Long) listRow.getPrimaryKeyValue());
        }
        return ids;
    }

    /**
     * Folds every id starting with "38" to "38", e.g. "3801" becomes "38", while "34" is returned
     * unchanged.
     */
    private String getNodeId(ITreeModel tree) {
        String nodeId = (String) tree.getCurrentNodeId();
        if (nodeId.startsWith("38")) {
            nodeId = "38";
        }
        return nodeId;
    }

    protected void viewLicenseApply() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("tctb_license_apply");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "viewLicenseApply"));
        this.getView().showForm(showParameter);
    }



    /**
     * Both callback keys set when opening forms arrive here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    private void buildTree() {
        TreeView treeView = getView().getControl(TREE_VIEW);
        TreeNode tree = createLicenseTree();
        this.getTreeModel().setRoot(tree);
        // The root becomes the current node, so the first filter pass uses the root's first child.
        this.getTreeModel().setCurrentNodeId(tree.getId());
        treeView.deleteAllNodes();
        treeView.addNode(tree);
        treeView.expand(tree.getId());
        GroupProp prop = this.getTreeModel().getGroupProp();
        // Turns off the framework's own tree refresh so it does not overwrite the nodes built
        // here.
        prop.setNeedRefreshTree(false);
        // The view holds its own tree model, which also needs the new root.
        this.getTreeListView().getTreeModel().setRoot(tree);
    }


    private TreeNode getFirstChildOfRoot() {
        TreeNode root = getTreeModel().getRoot();
        if (CollectionUtils.isNotEmpty(root.getChildren())) {
            return root.getChildren().get(0);
        }
        return null;
    }

    /**
     * Asks the query layer for group nodes using the tree model's group property, tree filter and
     * text format.
     */
    private List<TreeNode> loadLicenseGroupData() {
        TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
        GroupProp groupProp = this.getTreeModel().getGroupProp();

        IQuery query = QueryFactory.createQuery();
        HashMap<String, Object> hashMap = new HashMap<>();
        return query.getGroupNodes(groupProp, treeListModel.getTreeFilter(),
                treeListModel.getTextFormat(), null, null, hashMap);
    }


    private TreeNode createLicenseTree() {
        TreeNode root = new TreeNode();
        root.setId("01");
        root.setText(ResManager.loadKDString("全部", "TaxLabelWindowPlugin_1", "taxc-tctb-formplugin"));

        List<TreeNode> nodeList = loadLicenseGroupData();
        // Id index over all loaded nodes, used to attach children to the "38" and "39" nodes
        // whatever order they come in.
        Map<String, TreeNode> nodeMap = nodeList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                // Sorts by numeric id ascending, so children are added in that order, e.g. "34"
                // before "38" before "3801".
                if (Long.parseLong(o1.getId()) > Long.parseLong(o2.getId())) {
                    return 1;
                } else if (Long.parseLong(o1.getId()) == Long.parseLong(o2.getId())) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        Iterator<TreeNode> it = nodeList.iterator();
        //查询套餐的购买数量
        Map<String, String> gmLicense = TaxcLicenseBusiness.getAppPurchaseQuantity();

        while (it.hasNext()) {
            TreeNode treeNode = it.next();

            //同步数据
                TaxcLicenseBusiness.syncData(treeNode.getId());

                boolean isQuotationMode = TaxcLicenseBusiness.isQuotationMode();
                //非报价模式时只显示固定的几个分组
                if (!isQuotationMode) {
                    // Outside quotation mode only groups 38, 34, 35 and 37 are shown, each with
                    // counts; every other node is dropped.
                    if (treeNode.getId().equals("38") || treeNode.getId().equals("34") ||
                        treeNode.getId().equals("35") || treeNode.getId().equals("37")) {
                        setLicenseNum(treeNode, isQuotationMode);
                        root.addChild(treeNode);
                    }
                    continue;
                }

                if (treeNode.getId().equals("38")) {
                    setLicenseNum(treeNode, isQuotationMode);
                    root.addChild(treeNode);
                } else if (treeNode.getId().startsWith("380") || treeNode.getId().startsWith("381")) {
                    // A "380"/"381" child appears only if the purchase-quantity map has an entry
                    // for its id.
                    if (null == gmLicense.get(treeNode.getId())) {
                        continue;
                    } else {
                        nodeMap.get("38").addChild(treeNode);
                    }
                } else if (treeNode.getId().equals("39")) {
                    root.addChild(treeNode);
                } else if (treeNode.getId().startsWith("390")) {// 对已经没有套餐分组的，进行移除
                    if (TaxcLicenseBusiness.isFeaturesPurchaseQuantityByNodeId(treeNode.getId())) {
                        nodeMap.get("39").addChild(treeNode);
                    }
                }

        }

        return root;

    }

    /**
     * Sets the node text to "name(assigned/total)", e.g. 3 assigned of 10 bought gives
     * "Name(3/10)"; returns null when the node has no id.
     */
    public TreeNode setLicenseNum(TreeNode treeNode, boolean isQuotationMode) {
        String groupId = treeNode.getId();
        if (null == groupId) {
            return null;
        }
        DynamicObject group = TaxcLicenseBusiness.queryTaxLicenseGroupById(Long.valueOf(groupId));
        int assignedCount = TaxcLicenseBusiness.getLicenseEmpowerQuantity(groupId);
        int totalCount = TaxcLicenseBusiness.getLicensePurchaseQuantity(groupId);
        // In quotation mode only group 38 gets counts; other nodes keep their text.
        if (isQuotationMode){
            if (group != null && "38".equals(groupId)) {
                treeNode.setText(group.getString("name") + "(" + assignedCount + "/" + totalCount + ")");
            } else {
                String text = treeNode.getText();
                treeNode.setText(text);
            }
        }else {
            if (group != null) {
                treeNode.setText(group.getString("name") + "(" + assignedCount + "/" + totalCount + ")");
            } else {
                // Without a group record the counts are appended to the node's existing text.
                treeNode.setText(treeNode.getText() + "(" + assignedCount + "/" + totalCount + ")");
            }
        }

        return treeNode;
    }
}

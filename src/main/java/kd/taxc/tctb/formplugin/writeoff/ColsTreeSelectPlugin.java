/*
 * Runs a field-tree picker dialog whose tree arrives as a JSON string in the form's custom
 * parameters, read once into a lazily built SelectParams. After data binding, the parsed tree is
 * added to the tree control and the multi-select flag switches both the tree mode and the filter
 * panel. On OK, the selected ids (checked nodes in multi mode, the focused node otherwise) are
 * looked up in a freshly parsed copy of the tree and sent to the parent as a JSON array of id/text
 * pairs. Pressing Enter in the search box steps through matching nodes one per press, keeping the
 * matches, the current list and a cursor in the page cache under keys prefixed with the page id.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.common.colsAssist.SelectParams;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段树选择界面
 */
public class ColsTreeSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {


    /**
     * Page-cache key under which treeNodeClick stores the clicked node id in single-select mode.
     */
    private static final String CACHE_selected_node_ids = "selectedNodeIds";
    private static final String BT_cancel = "cancel";
    private static final String BT_ok = "ok";
    private static final String C_tree = "tree";
    private static final String C_search = "search";
    /**
     * Filter panel key; the panel is disabled and hidden whenever multi-select is on.
     */
    private static final String AP_filter = "filterap";

    /**
     * Filled on first use by getParams and reused for the life of this plugin instance.
     */
    private SelectParams params;

    /**
     * 取参数
     *
     * @return
     */
    private SelectParams getParams() {
        // Custom parameters are parsed only on the first call; later calls return the same object.
        if (params == null) {
            params = new SelectParams();
            params.fillByFormShowParameter(this.getView().getFormShowParameter().getCustomParams());
        }
        return params;
    }

    /**
     * 初始绘制之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.bindTree();
    }

    /**
     * 绑定树
     */
    private void bindTree() {
        // parseTree never returns null here: a blank or unparsable JSON string gives a single
        // placeholder node instead.
        TreeNode rootNode = this.parseTree();
        TreeView tree = this.getView().getControl(C_tree);
        tree.addNode(rootNode);

        boolean isMulti = this.getParams().isMulti();// 是否多选
        tree.setMulti(isMulti);
        this.getView().setEnable(!isMulti, AP_filter);// 多选时隐藏
        this.getView().setVisible(!isMulti, AP_filter);
    }
    private static String getMsgColsTreeSelectNotObj() {
        return ResManager.loadKDString("没有指定实体对象。", "ColsTreeSelectPlugin_0",
                "taxc-tctb-formplugin", new Object[0]);
    }
    private static String getMsgColsTreeSelectFieldFail() {
        return ResManager.loadKDString("字段树解析失败。", "ColsTreeSelectPlugin_1",
                "taxc-tctb-formplugin", new Object[0]);
    }
    private TreeNode parseTree() {
        String treeStr = this.getParams().getJsonTree();
        // A blank string yields a one-node tree with id "0" whose text is the missing-entity
        // message, so the dialog still shows something.
        if (StringUtils.isBlank(treeStr)) {// 没有指定字段树对象
            return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
        }

        TreeNode rootNode = null;
        try {
            // A parse failure is caught, replaced by the same kind of id "0" placeholder carrying
            // the failure message, and logged together with the raw JSON.
            rootNode = SerializationUtils.fromJsonString(treeStr, TreeNode.class);
        } catch (Exception e) {// 字段树解析错误
            rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());

            Log log = LogFactory.getLog(ColsTreeSelectPlugin.class);
            log.error(String.format("字段树解析失败:jsonTree[%s]", treeStr), e);
        }
        return rootNode;
    }

    /**
     * 控件被点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        // Only the OK and cancel keys are handled; clicks on any other control fall through with
        // no effect.
        switch (ctl.getKey()) {
            case BT_ok:
                this.clickOK(evt);
                break;
            case BT_cancel:
                this.clickCancel(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 点击取消
     *
     * @param evt
     */
    private void clickCancel(EventObject evt) {
        this.getView().close();
    }

    /**
     * 点击完成
     *
     * @param evt
     */
    private void clickOK(EventObject evt) {
        // The parent receives a JSON string shaped like [{"id":...,"text":...}], and an empty
        // selection sends "[]".
        List<String> ids = this.getSelectedNodeId();
        JSONArray returnInfo = this.getReturnInfo(ids);

        // 将选择结果返回给父视图并关闭界面
        this.getView().returnDataToParent(returnInfo.toJSONString());
        this.getView().close();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Acts only in single-select mode; multi-select relies on the tree's checked state
        // instead.
        if (!this.getParams().isMulti()) {// 单选
            String currNodeId = (String)e.getNodeId();
            // A blank node id is stored as an empty string, so the cache entry is never null.
            if (StringUtils.isBlank(currNodeId)) {
                currNodeId = "";
            }
            this.getPageCache().put(CACHE_selected_node_ids, currNodeId);
        }
    }

    /**
     * 取被选择的字段树点Id
     *
     * @return
     */
    private List<String> getSelectedNodeId() {
        TreeView tree = this.getControl(C_tree);
        TreeView.TreeState treeState = tree.getTreeState();
        // Multi mode returns every checked id; single mode wraps the focused node id, added
        // without any check, in a one-element list.
        if (this.getParams().isMulti()) {// 是否多选
            return treeState.getCheckedNodeIds();
        } else {// 单选
            List<String> ids = new ArrayList<>();
            String nodeId = treeState.getFocusNodeId();
            ids.add(nodeId);
            return ids;
        }
    }

    /**
     * 取要返回的数据
     *
     * @param ids
     * @return
     */
    private JSONArray getReturnInfo(List<String> ids) {
        JSONArray infos = new JSONArray();
        // A null id list gives an empty array rather than an error.
        if (ids == null) {
            return infos;
        }

        // The tree is parsed again from the same JSON that bindTree used, so ids are resolved
        // against the source data rather than the control.
        TreeNode tree = this.parseTree();
        TreeNode node = null;
        for (String id : ids) {
            // Skips id "0", the id given to the placeholder node, so its message text is never
            // returned as a field.
            if ("0".equals(id)) {
                continue;
            }
            node = tree.getTreeNode(id, 6);
            // Ids that are not found in the tree are dropped silently.
            if (node != null) {
                JSONObject info = new JSONObject(2);
                info.put("id", node.getId());
                info.put("text", node.getText());
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search box Enter listener and the tree click and check listeners all point back to
        // this plugin.
        this.addClickListeners(new String[] {BT_cancel, BT_ok});
        Search search = this.getControl(C_search);
        search.addEnterListener(this);

        TreeView tree = this.getControl(C_tree);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeCheckListener(this);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {

    }

    private static String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索,没有找到搜索项。", "ColsTreeSelectPlugin_2",
                "taxc-tctb-formplugin", new Object[0]);
    }
    private static String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "ColsTreeSelectPlugin_3",
                "taxc-tctb-formplugin", new Object[0]);
    }
    @Override
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();

        // The tree is re-parsed on each search so that matches come from the full JSON and not
        // from the control's current state.
        TreeNode rootNode = this.parseTree();
        List<TreeNode> treeNodes = null;
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";

        // 取上次搜索文本
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next press compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // The match list is rebuilt when the text changed or nothing is cached; on the very first
        // search oldSearchText is null and only the blank cache triggers the rebuild.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {// 搜索文本有变化
                                                                                                                   // 或 缓存项匹配树点为空
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);// 包含

            // 保存匹配项
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 保存当前搜索项目
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 重置搜索索引
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {// 上次未更改搜索文本 直接取搜索项
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // Falls back to the stored match list when the current-list entry is blank.
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        // 没有相关搜索项
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);// 包含
            // 保存匹配项
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 保存当前搜索项目
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 重置搜索索引
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {// 有搜索项 开始遍历
            TreeView treeView = this.getView().getControl(C_tree);
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Example with three matches: presses with cursor 0, 1 and 2 focus matches 0, 1
                // and 2 and advance the cursor; the fourth press finds 3 not below 3, shows the
                // search-complete tip and resets to 0, so the fifth press starts over at match 0.
                if (indexCache < treeNodes.size()) {// 搜索项还未遍历完
                    // Clicks the match through its parent id, expands the parent and focuses the
                    // node, so the match becomes visible in the tree.
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    getView().showTipNotification(getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {// 首次点击查询
                // With no stored cursor, the first match is focused and the cursor is stored as 0
                // rather than 1.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // 保存当前搜索项目
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }
}

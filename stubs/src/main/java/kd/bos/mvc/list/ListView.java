// Stand-in for the platform's list view: the saved rows of a bill's entity, filtered by its list (or
// F7) parameter and the list plugins' setFilter, with selected rows and list operations run on the
// selected bills; the rows of a page through the data provider; a tree list's tree filters the rows by
// the node clicked.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

public class ListView extends BaseView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final FilterContainerInitEvent filterContainer = new FilterContainerInitEvent();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private TreeListModel treeModel;
    private TreeListView treeListView;
    private ListDataProvider dataProvider;
    private QFilter[] shownFilters;
    private String shownOrder;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, Metadata meta, BaseView parent) {
        super(parameter, meta, parent);
    }

    @Override
    protected List<String> pluginNames() {
        return getMetadata().getListPlugins();
    }

    public String getBillFormId() {
        return getMetadata().getId();
    }

    /** A list has no data of its own: the filter panel is set up and the rows are read. */
    @Override
    protected void loadData() {
        JSONArray columns = getMetadata().getJson().getJSONArray("filterColumns");
        if (columns != null) {
            for (Object c : columns) {
                filterContainer.getCommonFilterColumns().add(new CommonFilterColumn((String) c));
                filterContainer.getSchemeFilterColumns().add(new CommonFilterColumn((String) c));
                filterContainer.getFastFilterColumns().add(new CommonFilterColumn((String) c));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterContainer);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            if (c.getDefaultValue() != null) {
                controlFilters.setFilter(c.getFieldName(), java.util.Collections.singletonList(c.getDefaultValue()));
            }
        }
        JSONArray fields = getMetadata().getJson().getJSONArray("listColumns");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            listColumns.add(new ListColumn(fields.getString(i)));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(listColumns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(columnArgs));
        String tree = getMetadata().getJson().getString("tree");
        if (tree != null) {
            treeModel = new TreeListModel(tree, groupProp(tree));
            for (AbstractListPlugin p : listPlugins()) {
                if (p instanceof TemplateTreePlugin) {
                    ((TemplateTreePlugin) p).initTreeToolbar(new EventObject(this));
                    ((TemplateTreePlugin) p).refreshNode(new RefreshNodeEvent(treeModel, null));
                }
            }
            initializeTree();
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        dataProvider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        refresh();
    }

    private GroupProp groupProp(String groupEntity) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getMetadata().getEntityType().getProperties()) {
            if (p instanceof GroupProp && groupEntity.equals(((GroupProp) p).getBaseEntityId())) {
                return (GroupProp) p;
            }
        }
        return null;
    }

    /**
     * A tree list plugin's tree: its view is made, the tree "treeview" set up; a click on a node filters
     * the rows. A template tree's nodes are the group rows that pass the tree filter.
     */
    private void initializeTree() {
        List<StandardTreeListPlugin> treePlugins = new ArrayList<>();
        listPlugins().stream().filter(p -> p instanceof StandardTreeListPlugin).forEach(p -> treePlugins.add((StandardTreeListPlugin) p));
        boolean template = listPlugins().stream().anyMatch(p -> p instanceof TemplateTreePlugin);
        if (treePlugins.isEmpty() && !template) {
            return;
        }
        CreateTreeListViewEvent create = new CreateTreeListViewEvent(this);
        treePlugins.forEach(p -> p.createTreeListView(create));
        treeListView = create.getView() != null ? create.getView() : new TreeListView();
        TreeView treeview = getControl("treeview");
        treeListView.bind(treeModel, treeview);
        treeview.addTreeNodeClickListener(e -> {
            treeModel.setCurrentNodeId(e.getNodeId());
            refresh();
        });
        treePlugins.forEach(p -> p.initializeTree(new EventObject(this)));
        if (template) {
            treeModel.nodes().forEach(g -> treeview.addNode(new TreeNode(null, String.valueOf(g.getPkValue()), g.getString(treeModel.getTextFormat()))));
        }
    }

    /** The tree part of a tree list (null unless a tree list plugin is bound). */
    public TreeListView getTreeListView() {
        return treeListView;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The columns the list shows. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The tree of a tree list (null for a plain list). */
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The user fills the filter panel (field values as text, scheme filter rows) and clicks search. */
    public void search(Map<String, List<Object>> values, List<Map<String, List<Object>>> schemeRows) {
        controlFilters.getFilters().clear();
        values.forEach(controlFilters::setFilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values), schemeRows);
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** The user opens the F7 list of a filter column: the filters the plugins add to it. */
    public List<QFilter> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
        }
        return e.getCustomQFilters();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    public FilterContainerInitEvent getFilterContainer() {
        return filterContainer;
    }

    /** Reads the rows again through the plugins' filters. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent();
        if (treeListView != null && treeModel.getCurrentNodeId() != null && treeModel.getGroupProp() != null) {
            e.getQFilters().add(new QFilter(treeModel.getGroupProp().getName(), "=", treeModel.getCurrentNodeId()));
        }
        String mainOrg = getMetadata().getJson().getString("mainOrg");
        List<Object> orgs = mainOrg == null ? null : controlFilters.getFilter(mainOrg + ".id");
        if (orgs != null && !orgs.isEmpty()) {
            ArrayList<Long> orgIds = new ArrayList<>();
            orgs.forEach(o -> orgIds.add(Long.valueOf(String.valueOf(o))));
            e.setMainOrgQFilter(new QFilter(mainOrg, "in", orgIds));
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        List<QFilter> filters = ((ListShowParameter) getFormShowParameter()).listedFilters();
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        controlFilters.getFilters().forEach((field, values) -> {
            if (!values.isEmpty()) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        shownFilters = filters.toArray(new QFilter[0]);
        shownOrder = e.getOrderBy();
        rows = Query.objects(getBillFormId(), shownFilters, e.getOrderBy());
        BeforePackageDataEvent pack = new BeforePackageDataEvent(this,
                new DynamicObjectCollection(getMetadata().getEntityType(), null, rows));
        for (AbstractListPlugin p : listPlugins()) {
            p.beforePackageData(pack);
        }
    }

    /** The rows the list shows. */
    public List<DynamicObject> rows() {
        return rows;
    }

    /** The page the user sees: "id" and the list's columns, through the data provider. */
    public DynamicObjectCollection listData() {
        StringBuilder select = new StringBuilder("id");
        listColumns.forEach(c -> select.append(',').append(c.getListFieldKey()));
        dataProvider.bind(getBillFormId(), select.toString(), shownFilters, shownOrder);
        return dataProvider.getData(0, Integer.MAX_VALUE);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return selectedRows;
    }

    /** The user ticks the rows of these bills. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** A bill operation of the list runs on the selected bills. */
    @Override
    protected OperationResult run(String type, String operateKey, OperateOption option) {
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
                List<DynamicObject> bills = new ArrayList<>();
                for (ListSelectedRow row : selectedRows) {
                    DynamicObject bill = Store.load(getBillFormId(), row.getPrimaryKeyValue());
                    if (bill != null) {
                        bills.add(bill);
                    }
                }
                OperationResult result = Operations.execute(operateKey, getBillFormId(), bills.toArray(new DynamicObject[0]), option);
                refresh();
                return result;
            case "refresh":
                if (treeListView != null) {
                    treeListView.refreshTreeView();
                }
                refresh();
                return new OperationResult();
            default:
                return super.run(type, operateKey, option);
        }
    }
}

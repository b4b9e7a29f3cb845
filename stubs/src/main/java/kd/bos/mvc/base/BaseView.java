// Stand-in for the platform's form view: builds the model from the form's metadata, creates the bound
// plugins, raises their events in the host's order, keeps controls, page cache, messages, confirms and
// child forms. The methods under "the user's side" drive it as a user would.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;

public class BaseView implements IFormView {
    private final FormShowParameter parameter;
    private final Metadata meta;
    private final BillModel model;
    private final BaseView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private BaseView child;
    private Object returnData;
    private boolean closed;
    private Object[] pendingConfirm;
    private Object copyFrom;
    private final kd.bos.mvc.form.ClientViewProxy clientProxy = new kd.bos.mvc.form.ClientViewProxy();

    public BaseView(FormShowParameter parameter, Metadata meta, BaseView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new BillModel(Metadata.get(meta.getEntityId()).getEntityType());
    }

    /** Creates the plugins and raises the opening events: initialize .. afterBindData. */
    public void open() {
        for (String name : pluginNames()) {
            AbstractFormPlugin p = Host.instantiate(name);
            p.setView(this);
            plugins.add(p);
            model.addDataModelChangeListener(p);
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                messages.add(pre.getCancelMessage());
            }
            closed = true;
            return;
        }
        loadData();
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    protected List<String> pluginNames() {
        return meta.getPlugins();
    }

    /** Before open: the view's data is to be a copy of this saved bill. */
    public void copyFrom(Object pk) {
        this.copyFrom = pk;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject e = new EventObject(this);
        if (copyFrom != null) {
            DynamicObject data = Store.load(model.getDataEntityType().getName(), copyFrom);
            clearIds(data);
            model.setDataEntity(data);
            model.quietly(() -> plugins.forEach(p -> p.afterCopyData(new EventObject(model))));
        } else if (pk != null && !"".equals(pk) && !Long.valueOf(0).equals(pk)) {
            model.setDataEntity(Store.load(model.getDataEntityType().getName(), pk));
            model.quietly(() -> plugins.forEach(p -> p.afterLoadData(e)));
        } else {
            newData();
        }
    }

    /** New data in the model: the group it is made in, the creator, then afterCreateNewData. */
    private void newData() {
        EventObject e = new EventObject(this);
        model.createNewData();
        // A base data made new under a node of its group tree starts in that group.
        Object group = parameter.getCustomParam("groupId");
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.GroupProp && group != null) {
                model.quietly(() -> model.setValue(p.getName(), group));
            }
        }
        if (model.getDataEntity().containsProperty("creator")) {
            model.quietly(() -> model.setValue("creator", kd.bos.context.RequestContext.get().getCurrUserId()));
        }
        model.quietly(() -> plugins.forEach(p -> p.afterCreateNewData(e)));
    }

    private static void clearIds(DynamicObject obj) {
        obj.setPkValue(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) obj.getDynamicObjectType()
                .getPrimaryKey()).getDefValue());
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(BaseView::clearIds);
            }
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Metadata getMetadata() {
        return meta;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Host.newControl(meta.getControlKind(key), model.getProperty(key));
            c.getProperties().putAll(meta.getControlProperties(key));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntityId();
    }

    @Override
    public String getFormId() {
        return meta.getId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /** Opens the form as a child of this view; custom params go through JSON as between pages. */
    @Override
    public void showForm(FormShowParameter p) {
        String json = JSON.toJSONString(p.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect);
        p.setCustomParams(JSON.parseObject(json));
        p.setParentPageId(getPageId());
        p.setParentFormId(getFormId());
        shown.add(p);
        if (p instanceof ListShowParameter || !Metadata.exists(p.getFormId())) {
            child = null;
            return;
        }
        child = Host.open(p, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(BaseView closedChild) {
        if (child == closedChild) {
            child = null;
        }
        deliver(closedChild.getFormShowParameter().getCloseCallBack(), closedChild.returnData);
    }

    /** Delivers a closed child's return data to the plugin named by the callback. */
    public void deliver(kd.bos.form.CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p == callBack.getPlugin() || (callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName()))) {
                p.closedCallBack(e);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            for (String each : key.split(",")) {
                getControl(each.trim()).setVisible(visible);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(enable, row);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /**
     * This and the two overloads below do nothing in this stub, as the view has no client page,
     * while on the platform updateView sends the model's current values to the client so that the
     * page shows them.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).getProperties().putAll(metadata);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add(result.getMessage() != null ? result.getMessage() : result.isSuccess() ? "OK" : "Failed");
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        messages.add(operateName + (result.getMessage() != null ? result.getMessage() : result.isSuccess() ? "OK" : "Failed"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String userObject) {
        messages.add(message);
        pendingConfirm = new Object[] {listener, userObject, options};
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.typeOf(meta, operateKey);
        FormOperate source = newOperate(type);
        source.setOperateKey(operateKey);
        source.setType(type);
        source.setView(this);
        source.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        before.setListSelectedData(selectedData());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        result = run(type, operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if ("saveandnew".equals(type) && result.isSuccess()) {
            // the same page goes on with new data
            parameter.setStatus(OperationStatus.ADDNEW);
            newData();
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
        }
        return result;
    }

    /** The rows an operation of this view works on (a list's selected rows). */
    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    private static FormOperate newOperate(String type) {
        switch (type) {
            case "save":
            case "saveandnew": return new Save();
            case "submit": return new Submit();
            case "audit": return new Audit();
            case "unaudit": return new UnAudit();
            case "delete": return new Delete();
            case "newentry": return new NewEntry();
            case "deleteentry": return new DeleteEntry();
            case "refresh": return new Refresh();
            case "close": return new Close();
            case "donothing": return new Donothing();
            default: return new FormOperate();
        }
    }

    protected OperationResult run(String type, String operateKey, OperateOption option) {
        JSONObject op = meta.getOperation(operateKey);
        String entry = op == null ? null : op.getString("entry");
        OperationResult result = new OperationResult();
        switch (type) {
            case "save":
            case "saveandnew":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
                result = Operations.execute(operateKey, meta.getEntityId(), new DynamicObject[] {model.getDataEntity()}, option);
                if (result.isSuccess() && !"delete".equals(type)) {
                    parameter.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                if (!result.isSuccess()) {
                    messages.add(result.getMessage());
                }
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void refresh() {
        Object pk = model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
        if (pk != null && Store.exists(model.getDataEntityType().getName(), pk)) {
            model.setDataEntity(Store.load(model.getDataEntityType().getName(), pk));
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(clientProxy) ? type.cast(clientProxy) : null;
    }

    // ---- the user's side -------------------------------------------------------------------------

    /** The user types a value into a field (of the current row, or of the given row / parent row). */
    public void edit(String key, Object value) {
        model.setValue(key, value);
    }

    public void edit(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    public void edit(String key, Object value, int row, int parentRow) {
        model.setValue(key, value, row, parentRow);
    }

    /** The user clicks a button or a field's button. */
    public void click(String controlKey) {
        try {
            getControl(controlKey).click();
        } catch (KDBizException e) {
            messages.add(e.getMessage());
        }
    }

    /** The user clicks a toolbar item. */
    public void itemClick(String itemKey) {
        itemClick(itemKey, itemKey);
    }

    public void itemClick(String itemKey, String operationKey) {
        boolean cancelled = false;
        // The item sits on one toolbar: a plugin listening to several toolbars hears it once.
        List<ItemClickListener> heard = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            for (ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
                if (heard.stream().anyMatch(h -> h == l)) {
                    continue;
                }
                heard.add(l);
                BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, operationKey);
                l.beforeItemClick(before);
                if (!before.isCancel()) {
                    l.itemClick(new ItemClickEvent(c, itemKey, operationKey));
                }
                cancelled |= before.isCancel();
            }
        }
        // an item bound to an operation runs it when no listener cancelled the click
        if (!cancelled && meta.getItemOperation(itemKey) != null) {
            invokeOperation(meta.getItemOperation(itemKey));
        }
    }

    /** The user opens the F7 list of a field: the list parameter after beforeF7Select, or null if cancelled. */
    public ListShowParameter f7(String fieldKey) {
        return f7(fieldKey, -1);
    }

    public ListShowParameter f7(String fieldKey, int row) {
        IDataEntityProperty p = model.getProperty(fieldKey);
        ListShowParameter lsp = new ListShowParameter();
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        lsp.setBillFormId(ref);
        lsp.setFormId("bos_listf7");
        lsp.setParentFormId(getFormId());
        lsp.setLookUp(true);
        lsp.setMultiSelect(p instanceof MulBasedataProp);
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row < 0 ? currentRow(p) : row, lsp);
        e.setOriginalValue(model.getValue(fieldKey, e.getRow()));
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        lsp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        shown.add(lsp);
        child = null;
        return lsp;
    }

    private int currentRow(IDataEntityProperty p) {
        return p.getParent() instanceof kd.bos.entity.EntryType
                ? model.getEntryCurrentRowIndex(p.getParent().getName()) : 0;
    }

    /** The user picks rows in a field's F7 list: the value is set, then afterF7Select is raised. */
    public void pickF7(String fieldKey, int row, Object... pks) {
        IDataEntityProperty p = model.getProperty(fieldKey);
        Object value = p instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0];
        model.setValue(fieldKey, value, row);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId();
        for (Object pk : pks) {
            ListSelectedRow picked = new ListSelectedRow(pk);
            DynamicObject base = Store.load(ref, pk);
            if (base != null && base.containsProperty("number")) {
                picked.setNumber(base.getString("number"));
                picked.setName(base.getString("name"));
            }
            rows.add(picked);
        }
        BasedataEdit edit = getControl(fieldKey);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(new AfterF7SelectEvent(edit, row, rows));
        }
    }

    /** The user picks rows in the list last shown (only rows it lists); they return as selected rows. */
    public void pickInList(Object... pks) {
        ListShowParameter p = (ListShowParameter) shown.get(shown.size() - 1);
        List<QFilter> filters = p.listedFilters();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject o = Store.load(p.getBillFormId(), pk);
            if (o == null || !QFilter.testAll(filters.toArray(new QFilter[0]), o, null)) {
                throw new IllegalArgumentException("The list of " + p.getBillFormId() + " does not show " + pk);
            }
            ListSelectedRow row = new ListSelectedRow(o.getPkValue());
            row.setNumber(o.containsProperty("number") ? o.getString("number") : null);
            row.setName(o.containsProperty("name") ? o.getString("name") : null);
            rows.add(row);
        }
        deliver(p.getCloseCallBack(), rows);
    }

    /** The user ticks rows of an entry grid. */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).userSelectRows(rows);
    }

    /** The user clicks a row of an entry grid. */
    public void clickRow(String entryKey, int row) {
        ((EntryGrid) getControl(entryKey)).userClickRow(row);
    }

    /** The user answers the pending confirm (OK on an OK/Cancel box answers Yes). */
    public void answer(MessageBoxResult result) {
        Object[] pending = pendingConfirm;
        pendingConfirm = null;
        if (pending == null) {
            throw new IllegalStateException("No confirm is pending on " + getFormId());
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[0];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(),
                result == MessageBoxResult.OK ? MessageBoxResult.Yes : result, (String) pending[1]);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    public boolean hasPendingConfirm() {
        return pendingConfirm != null;
    }

    /** The form last shown from this view, while it is open. */
    public BaseView child() {
        return child;
    }

    /** The parameters of every form this view showed, in order (lists and F7s included). */
    public List<FormShowParameter> shownForms() {
        return shown;
    }

    /** The user closes the form last shown, which returns the data to this view. */
    public void closeChild(Object data) {
        if (child != null) {
            child.returnDataToParent(data);
            child.close();
        } else if (!shown.isEmpty()) {
            deliver(shown.get(shown.size() - 1).getCloseCallBack(), data);
        }
    }

    /** The notifications, messages and confirm texts shown, in order. */
    public List<String> messages() {
        return messages;
    }

    /** The page cache of the view. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        public void remove(String key) {
            values.remove(key);
        }

        public Map<String, String> getAll() {
            return values;
        }
    }
}

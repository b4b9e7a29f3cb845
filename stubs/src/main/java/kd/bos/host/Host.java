// Stand-in for the platform host, the user's side: resets the session, opens forms and lists, and
// runs imports, as the platform does when a user works. Tests, the example and tries use it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public final class Host {
    private static final Map<String, BaseView> VIEWS = new HashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.form.control.grid.", "kd.bos.list."};

    private Host() {
    }

    /** A fresh store, metadata cache and session. */
    public static void reset() {
        Store.reset();
        Metadata.reset();
        Database.reset();
        Permissions.reset();
        VIEWS.clear();
        RequestContext.reset();
        MessageCenterServiceHelper.sentMessages().clear();
    }

    /** Opens a form with new data (a bill or basedata form with bill parameters). */
    public static BaseView open(String formId) {
        String kind = Metadata.get(formId).getJson().getString("kind");
        FormShowParameter p = "bill".equals(kind) || "base".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a bill by its pk, in the given status. */
    public static BaseView open(String formId, Object pk, kd.bos.bill.OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        return open(p);
    }

    /** Opens a new bill copied from the saved one: afterCopyData instead of afterCreateNewData. */
    public static BaseView copy(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPageId("page-" + PAGES.incrementAndGet());
        BaseView view = new BaseView(p, Metadata.get(formId), null);
        view.copyFrom(pk);
        VIEWS.put(p.getPageId(), view);
        view.open();
        return view;
    }

    public static BaseView open(FormShowParameter p) {
        return open(p, null);
    }

    public static BaseView open(FormShowParameter p, BaseView parent) {
        p.setPageId("page-" + PAGES.incrementAndGet());
        BaseView view = new BaseView(p, Metadata.get(p.getFormId()), parent);
        VIEWS.put(p.getPageId(), view);
        view.open();
        return view;
    }

    /** Opens the list of a bill, with the custom params its opener would pass. */
    public static kd.bos.mvc.list.ListView openList(String billFormId) {
        return openList(billFormId, new HashMap<>());
    }

    public static kd.bos.mvc.list.ListView openList(String billFormId, Map<String, Object> customParams) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setCustomParams(new HashMap<>(customParams));
        return openList(p);
    }

    /** Opens a list as its parameter asks (an F7 list a form prepared, say). */
    public static kd.bos.mvc.list.ListView openList(kd.bos.list.ListShowParameter p) {
        p.setPageId("page-" + PAGES.incrementAndGet());
        kd.bos.mvc.list.ListView view = new kd.bos.mvc.list.ListView(p, Metadata.get(p.getBillFormId()), null);
        VIEWS.put(p.getPageId(), view);
        view.open();
        return view;
    }

    /**
     * Imports rows into a form as the platform's import does: per row, the form's plugins hear
     * beforeImportData (a cancelled row is dropped); then the form's import plugin (the first of
     * "importPlugins" in its metadata, else the plain BatchImportPlugin) checks the rows left in
     * beforeSave and saves them through the bill's save operation, with the options the user chose
     * (importtype: new, override, overridenew). Row i has the index i in the log returned.
     */
    public static ImportLogger importRows(String formId, List<JSONObject> rows, Map<String, Object> option) {
        List<ImportBillData> kept = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            BaseView view = open(formId);
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view, rows.get(i));
            view.getPlugins().forEach(p -> p.beforeImportData(e));
            if (!e.isCancel()) {
                kept.add(new ImportBillData(rows.get(i), i));
            }
        }
        List<String> plugins = Metadata.get(formId).getImportPlugins();
        BatchImportPlugin plugin = plugins.isEmpty() ? new BatchImportPlugin() : instantiate(plugins.get(0));
        Map<String, Object> options = new HashMap<>(option);
        plugin.setContext(new ImportContext(formId, options));
        options.putIfAbsent("importtype", plugin.getDefaultImportType());
        return plugin.run(kept);
    }

    public static BaseView view(String pageId) {
        return VIEWS.get(pageId);
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The control for a key: the declared kind, else the editor of its field, else a plain control. */
    public static Control newControl(String kind, IDataEntityProperty p) {
        if (kind != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("Unknown control kind " + kind);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof FlexProp) {
            return new FlexEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof DateProp) {
            return new DateEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        return p != null ? new FieldEdit() : new Control();
    }
}

// Stand-in for the platform's batch import plugin: the rows of an import go to beforeSave, where the
// bill's import plugin checks them, and the rows left to save, which turns each into a data entity
// (basedata found by number) and saves it through the bill's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    /** The import type when the user chose none: "new" adds records; "override" updates, "overridenew" updates or adds. */
    public String getDefaultImportType() {
        return "new";
    }

    /** Whether the rows go to beforeSave and save all at once; otherwise one by one. */
    protected boolean isForceBatch() {
        return false;
    }

    /** The fields that match a row to a saved record when records are updated, joined by commas. */
    public String getDefaultKeyFields() {
        return "number";
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** Saves each row through the bill's save operation; a row that fails is logged. The data are the saved pks. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String formId = getBillFormId();
        OperateOption option = OperateOption.create();
        ctx.getOption().forEach((k, v) -> option.setVariableValue(k, v == null ? null : String.valueOf(v)));
        List<Object> pks = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            try {
                DynamicObject obj = target(formId, row.getData());
                fill(obj, row.getData());
                OperationResult r = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[] {obj}, option);
                if (r.isSuccess()) {
                    pks.addAll(r.getSuccessPkIds());
                } else {
                    logger.log(row.getStartIndex(), r.getMessage()).fail();
                }
            } catch (IllegalArgumentException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        return ApiResult.success(pks);
    }

    /** The platform's part of an import: beforeSave and save, on all rows at once when batched; the log is returned to be read back. */
    public ImportLogger run(List<ImportBillData> rows) {
        ImportLogger logger = new ImportLogger();
        List<List<ImportBillData>> batches = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (i == 0 || !isForceBatch()) {
                batches.add(new ArrayList<>());
            }
            batches.get(batches.size() - 1).add(rows.get(i));
        }
        for (List<ImportBillData> batch : batches) {
            beforeSave(batch, logger);
            if (!batch.isEmpty()) {
                save(batch, logger);
            }
        }
        return logger;
    }

    /** A new record, or for the update types the saved record whose key fields match the row's. */
    private DynamicObject target(String formId, JSONObject data) {
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(formId);
        String type = String.valueOf(ctx.getOption().get("importtype"));
        if ("new".equals(type)) {
            return fresh;
        }
        fill(fresh, data);
        List<String> keys = Arrays.asList(getDefaultKeyFields().split(","));
        for (DynamicObject saved : Query.objects(formId, null, null)) {
            if (keys.stream().allMatch(k -> Objects.equals(key(saved, k), key(fresh, k)))) {
                return saved;
            }
        }
        if ("override".equals(type)) {
            throw new IllegalArgumentException("No saved record matches the row on " + getDefaultKeyFields() + ".");
        }
        return BusinessDataServiceHelper.newDynamicObject(formId);
    }

    private static Object key(DynamicObject obj, String field) {
        Object v = obj.get(field.trim());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Sets the fields and entries the row names; basedata is given as {"number": ...}, multi-basedata numbers joined by commas. */
    private static void fill(DynamicObject obj, JSONObject data) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String key = p.getName();
            if (!data.containsKey(key)) {
                continue;
            }
            Object v = data.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                JSONArray array = data.getJSONArray(key);
                for (int i = 0; array != null && i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection links = obj.getDynamicObjectCollection(key);
                links.clear();
                String numbers = v == null ? "" : data.getJSONObject(key).getString("number");
                for (String number : numbers == null ? new String[0] : numbers.split(",")) {
                    if (!number.trim().isEmpty()) {
                        links.addNew().set("fbasedataid", find(key, ((MulBasedataProp) p).getBaseEntityId(), number.trim()));
                    }
                }
            } else if (p instanceof BasedataProp) {
                String number = v == null ? null : data.getJSONObject(key).getString("number");
                obj.set(key, number == null ? null : find(key, ((BasedataProp) p).getBaseEntityId(), number));
            } else {
                obj.set(key, p.getPropertyType() == Date.class ? TypeUtils.castToDate(v) : v);
            }
        }
    }

    private static DynamicObject find(String field, String entity, String number) {
        List<DynamicObject> found = Query.objects(entity, new QFilter[] {new QFilter("number", "=", number)}, null);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("The number " + number + " of " + field + " matches no " + entity + ".");
        }
        return found.get(0);
    }
}

// Stand-in for the platform's operation service: runs a bill operation on data entities through the
// entity's operation plugins and validators, then writes the store and changes the bill status.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    /** The operation type of a key: from the form's metadata, else the key itself. */
    public static String typeOf(Metadata meta, String key) {
        JSONObject op = meta.getOperation(key);
        return op != null && op.getString("type") != null ? op.getString("type") : key;
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] objects, OperateOption option) {
        Metadata meta = Metadata.get(entity);
        String type = typeOf(meta, key);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject op = meta.getOperation(key);
        JSONArray names = op == null ? null : op.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                AbstractOperationServicePlugIn p = Host.instantiate((String) name);
                p.setOption(option);
                p.setOperateKey(key);
                p.setOperationResult(result);
                plugins.add(p);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(extended);
        plugins.forEach(p -> p.onAddValidators(add));
        boolean[] failed = new boolean[objects.length];
        // Only the validators that operation plugins add in onAddValidators run in this stub,
        // whereas the platform also runs the validators configured on the operation itself, such
        // as required-field checks.
        for (AbstractValidator v : add.getValidators()) {
            v.setDataEntities(extended);
            v.setOperateKey(key);
            v.setEntityKey(entity);
            v.setOption(option);
            v.initialize();
            v.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : v.getErrors().entrySet()) {
                failed[e.getKey().getDataEntityIndex()] = true;
                result.getErrors().addAll(e.getValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!failed[i]) {
                passed.add(objects[i]);
            }
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        if (data.length > 0) {
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            // In this stub the begin and end transaction events run around the writes, but nothing
            // is rolled back if a plugin or a write throws, unlike the platform, which runs these
            // steps in one database transaction.
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            for (DynamicObject o : data) {
                write(type, entity, o);
                result.getSuccessPkIds().add(o.getPkValue());
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        }
        result.setSuccess(result.getErrors().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(String.join("\n", result.getErrors()));
        }
        return result;
    }

    private static void write(String type, String entity, DynamicObject o) {
        String status = null;
        switch (type) {
            case "delete":
                Store.delete(entity, o.getPkValue());
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "save":
            case "saveandnew":
                break;
            default:
                return;
        }
        if (status != null) {
            o.set(o.containsProperty("billstatus") ? "billstatus" : "status", status);
        }
        Store.save(o);
    }
}

// Stand-in for the platform's metadata service: reads metadata/<id>.json from the class path and builds
// the entity type, the bound plugins, the operations and the control kinds of one form or entity.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject json;
    private final MainEntityType entityType;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.entityType = buildMain(id, json);
    }

    public static synchronized boolean exists(String id) {
        return CACHE.containsKey(id) || Metadata.class.getClassLoader().getResource(path(id)) != null;
    }

    public static synchronized Metadata get(String id) {
        Metadata m = CACHE.get(id);
        if (m == null) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path(id))) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form or entity " + id);
                }
                m = new Metadata(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, m);
        }
        return m;
    }

    static synchronized void reset() {
        CACHE.clear();
    }

    private static String path(String id) {
        return "metadata/" + id + ".json";
    }

    public String getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getName() {
        return json.getString("name");
    }

    /** The entity whose data this form shows (the form id itself unless "entity" names another). */
    public String getEntityId() {
        return json.getString("entity") == null ? id : json.getString("entity");
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    /** The import plugin bound to the form (the first of "importPlugins"). */
    public List<String> getImportPlugins() {
        return strings("importPlugins");
    }

    private List<String> strings(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** The operation of this form: {"type": ..., "plugins": [...]}, or null when the form has none by that key. */
    public JSONObject getOperation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null && ops.containsKey(key)) {
            Object op = ops.get(key);
            return op instanceof String ? new JSONObject().fluentPut("type", op) : (JSONObject) op;
        }
        return null;
    }

    /** The operation a toolbar item runs when clicked (declared under "items"), or null. */
    public String getItemOperation(String itemKey) {
        JSONObject items = json.getJSONObject("items");
        return items == null ? null : items.getString(itemKey);
    }

    /** The control kind declared for a key that is not a field (button, toolbar, treeview, ...). */
    public String getControlKind(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object c = controls == null ? null : controls.get(key);
        return c instanceof JSONObject ? ((JSONObject) c).getString("kind") : (String) c;
    }

    /** The properties declared with a control's kind ({"kind": ..., "billFormId": ...}), or none. */
    public Map<String, Object> getControlProperties(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object c = controls == null ? null : controls.get(key);
        return c instanceof JSONObject ? (JSONObject) c : new HashMap<>();
    }

    private static MainEntityType buildMain(String id, JSONObject json) {
        String kind = json.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(id)
                : "base".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAlias(json.getString("table"));
        type.setMainOrg(json.getString("mainOrg"));
        type.setAppId(json.getString("app"));
        type.setPrimaryKey(add(type, "id", json.getString("pkType") == null ? "long" : json.getString("pkType")));
        JSONObject fields = new JSONObject(true);
        if ("bill".equals(kind)) {
            fields.put("billno", "text");
            fields.put("billstatus", new JSONObject().fluentPut("type", "combo").fluentPut("default", "A"));
            fields.put("creator", new JSONObject().fluentPut("type", "basedata").fluentPut("ref", "bos_user"));
            fields.put("createtime", "datetime");
            fields.put("auditor", new JSONObject().fluentPut("type", "basedata").fluentPut("ref", "bos_user"));
            fields.put("auditdate", "datetime");
        } else if ("base".equals(kind)) {
            fields.put("number", "text");
            fields.put("name", "text");
            fields.put("status", new JSONObject().fluentPut("type", "combo").fluentPut("default", "A"));
            fields.put("enable", new JSONObject().fluentPut("type", "combo").fluentPut("default", "1"));
        }
        if (json.getJSONObject("fields") != null) {
            fields.putAll(json.getJSONObject("fields"));
        }
        addFields(type, fields);
        addEntries(type, json.getJSONObject("entries"), false);
        return type;
    }

    private static void addEntries(EntityType owner, JSONObject entries, boolean sub) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject spec = entries.getJSONObject(key);
            EntryType entryType = sub ? new SubEntryType(key) : new EntryType(key);
            entryType.setDisplayName(new LocaleString(spec.getString("name")));
            entryType.setParent(owner);
            entryType.setPrimaryKey(add(entryType, "id", "long"));
            add(entryType, "seq", "integer");
            addFields(entryType, spec.getJSONObject("fields"));
            addEntries(entryType, spec.getJSONObject("entries"), true);
            EntryProp prop = sub ? new SubEntryProp() : new EntryProp();
            prop.setName(key);
            prop.setDisplayName(entryType.getDisplayName());
            prop.setItemType(entryType);
            owner.addProperty(prop);
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof String) {
                add(type, f.getKey(), (String) f.getValue());
            } else {
                JSONObject spec = (JSONObject) f.getValue();
                DynamicProperty p = add(type, f.getKey(), spec.getString("type"));
                p.setDisplayName(new LocaleString(spec.getString("name")));
                p.setAlias(spec.getString("alias"));
                if (spec.containsKey("default")) {
                    p.setDefValue(kd.bos.dataentity.entity.Convert.toType(p, spec.get("default")));
                }
                if (p instanceof BasedataProp && spec.getString("ref") != null) {
                    ((BasedataProp) p).setBaseEntityId(spec.getString("ref"));
                }
                if (p instanceof ItemClassProp) {
                    ((ItemClassProp) p).setTypePropName(spec.getString("typeField"));
                }
                if (p instanceof MainOrgProp && spec.getString("orgFunc") != null) {
                    ((MainOrgProp) p).setOrgFunc(spec.getString("orgFunc"));
                    ((MainOrgProp) p).setOrgViewScheme(new MainOrgProp.OrgViewScheme(spec.getString("orgViewScheme")));
                }
                if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setBaseEntityId(spec.getString("ref"));
                    ((MulBasedataProp) p).setItemType(linkType(f.getKey(), spec.getString("ref")));
                }
                if (p instanceof ComboProp && spec.getJSONArray("items") != null) {
                    for (Object item : spec.getJSONArray("items")) {
                        JSONObject i = (JSONObject) item;
                        ValueMapItem v = new ValueMapItem("", i.getString("value"), new LocaleString(i.getString("name")));
                        v.setItemVisible(!Boolean.FALSE.equals(i.getBoolean("visible")));
                        ((ComboProp) p).getComboItems().add(v);
                    }
                }
            }
        }
    }

    private static DynamicObjectType linkType(String key, String ref) {
        DynamicObjectType link = new DynamicObjectType(key);
        link.setPrimaryKey(add(link, "pkid", "long"));
        BasedataProp base = new BasedataProp();
        base.setName("fbasedataid");
        base.setBaseEntityId(ref);
        link.addProperty(base);
        return link;
    }

    private static DynamicProperty add(DynamicObjectType type, String name, String kind) {
        DynamicProperty p;
        switch (kind) {
            case "long": p = new LongProp(); p.setDefValue(0L); break;
            case "integer": p = new IntegerProp(); p.setDefValue(0); break;
            case "decimal": p = new DecimalProp(); p.setDefValue(BigDecimal.ZERO); break;
            case "amount": p = new AmountProp(); p.setDefValue(BigDecimal.ZERO); break;
            case "boolean": p = new BooleanProp(); p.setDefValue(Boolean.FALSE); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": p = new ComboProp(); p.setDefValue(""); break;
            case "mulcombo": p = new MulComboProp(); p.setDefValue(""); break;
            case "basedata": p = new BasedataProp(); break;
            case "itemclass": p = new ItemClassProp(); break;
            case "org": p = new OrgProp(); ((BasedataProp) p).setBaseEntityId("bos_org"); break;
            case "mainorg": p = new MainOrgProp(); ((BasedataProp) p).setBaseEntityId("bos_org"); break;
            case "user": p = new UserProp(); ((BasedataProp) p).setBaseEntityId("bos_user"); break;
            case "flex": p = new FlexProp(); break;
            case "group": p = new GroupProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "largetext": p = new LargeTextProp(); p.setDefValue(""); break;
            case "multilang": p = new MuliLangTextProp(); p.setDefValue(""); break;
            case "text": p = new TextProp(); p.setDefValue(""); break;
            case "object": p = new FieldProp(); break;
            default: throw new IllegalArgumentException("Unknown field type " + kind + " of " + name);
        }
        p.setName(name);
        type.addProperty(p);
        return p;
    }
}

// Stand-in for the platform's query engine: flat rows named by the selected fields, one row per
// entry row when an entry field is selected, filtered and ordered in memory.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The saved objects of the entity that pass the filters, ordered. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (QFilter.testAll(filters, o, null)) {
                out.add(o);
            }
        }
        sort(out, orderBy, null);
        return out;
    }

    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> select = parseSelect(entity, selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : select.keySet()) {
            rowType.registerSimpleProperty(alias, Object.class);
        }
        DynamicObjectType mainType = Metadata.get(entity).getEntityType();
        List<String> entries = new ArrayList<>();
        for (String path : select.values()) {
            String entry = entryPath(mainType, path);
            if (entry != null && !entries.contains(entry)) {
                entries.add(entry);
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, entries, new HashMap<>())) {
                if (QFilter.testAll(filters, o, ctx)) {
                    found.add(new Object[] {o, ctx});
                }
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            DynamicObject row = new DynamicObject(rowType);
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) f[1];
            for (Map.Entry<String, String> s : select.entrySet()) {
                Object v = Paths.value((DynamicObject) f[0], s.getValue(), ctx);
                row.values().put(s.getKey(), v);
            }
            rows.add(row);
        }
        sort(rows, orderBy, select);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static Map<String, String> parseSelect(String entity, String selectFields) {
        Map<String, String> select = new LinkedHashMap<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : Metadata.get(entity).getEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    select.put(p.getName(), p.getName());
                }
            }
            return select;
        }
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            select.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        return select;
    }

    /** The entry the path runs through ("entry" or "entry.subentry"), or null for a header field. */
    public static String entryPath(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        IDataEntityProperty p = type.getProperty(first);
        if (p instanceof EntryProp) {
            String rest = path.contains(".") ? path.substring(path.indexOf('.') + 1) : "";
            String sub = rest.isEmpty() ? null : entryPath(((EntryProp) p).getItemType(), rest);
            return sub == null ? first : first + "." + sub;
        }
        if (p == null) {
            String entry = Paths.entryOf(type, first);
            if (entry != null) {
                return entryPath(type, entry + "." + path);
            }
        }
        return null;
    }

    /** Each way of taking one row of every entry not in start yet (an empty entry adds none), on top of start. */
    public static List<Map<String, DynamicObject>> contexts(DynamicObject o, List<String> entries, Map<String, DynamicObject> start) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(start);
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = o;
                String[] names = entry.split("\\.");
                for (int i = 0; i < names.length - 1 && owner != null; i++) {
                    owner = ctx.get(names[i]);
                }
                String name = names[names.length - 1];
                if (ctx.containsKey(name) || owner == null) {
                    next.add(ctx);
                    continue;
                }
                DynamicObjectCollection rows = owner.getDynamicObjectCollection(name);
                if (rows.isEmpty()) {
                    next.add(ctx);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(name, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static void sort(List<DynamicObject> list, String orderBy, Map<String, String> select) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(sortValue(a, field), sortValue(b, field));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object sortValue(DynamicObject o, String field) {
        return o.values().containsKey(field) ? o.values().get(field) : Paths.value(o, field, null);
    }
}

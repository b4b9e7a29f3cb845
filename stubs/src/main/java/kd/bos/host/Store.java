// Stand-in for the platform's database: saved objects per entity, in memory. References are kept as
// primary keys and resolved to copies of the referenced objects on load.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class Store {
    private static final int DEPTH = 3;
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private Store() {
    }

    static synchronized void reset() {
        TABLES.clear();
        SEQUENCE.set(100000L);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Saves (inserts or replaces) the object under its entity, giving ids to it and its rows. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDynamicObjectType().getName()).put(obj.getPkValue(), copy(obj, 0, false));
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(normalize(pk)) != null;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(normalize(pk));
    }

    /** A copy of the saved object with its references resolved, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject saved = table(entity).get(normalize(pk));
        return saved == null ? null : copy(saved, DEPTH, true);
    }

    /** Copies of every saved object of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject saved : table(entity).values()) {
            list.add(copy(saved, DEPTH, true));
        }
        return list;
    }

    /** Whether any saved object (or one of its rows) refers to the record of the entity. */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        for (LinkedHashMap<Object, DynamicObject> t : TABLES.values()) {
            for (DynamicObject saved : t.values()) {
                if (refersTo(saved, entity, normalize(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refersTo(DynamicObject obj, String entity, Object pk) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObject && p instanceof BasedataProp
                    && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && pk.equals(normalize(((DynamicObject) v).getPkValue()))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refersTo(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object normalize(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            obj.setPkValue(obj.getDynamicObjectType().getPrimaryKey() != null
                    && obj.getDynamicObjectType().getPrimaryKey().getPropertyType() == String.class
                    ? String.valueOf(nextId()) : (Object) nextId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    /**
     * Copies an object. With resolve, references are replaced by copies of the saved objects (depth
     * levels deep); without it, by objects holding the primary key alone.
     */
    public static DynamicObject copy(DynamicObject src, int depth, boolean resolve) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dst.get(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth, resolve));
                }
            } else if (v instanceof DynamicObject) {
                dst.values().put(e.getKey(), reference((DynamicObject) v, p, depth, resolve));
            } else if (p instanceof BasedataProp && v != null && !"".equals(v) && !Long.valueOf(0L).equals(v)) {
                // a reference given by its primary key alone
                DynamicObject ref = new DynamicObject(((BasedataProp) p).getComplexType());
                ref.setPkValue(v);
                dst.values().put(e.getKey(), reference(ref, p, depth, resolve));
            } else {
                dst.values().put(e.getKey(), v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime())
                        : v instanceof LocaleString ? ((LocaleString) v).clone() : v);
            }
        }
        return dst;
    }

    private static DynamicObject reference(DynamicObject ref, IDataEntityProperty p, int depth, boolean resolve) {
        if (resolve && depth > 0) {
            String entity = p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                    ? ((BasedataProp) p).getBaseEntityId() : ref.getDynamicObjectType().getName();
            DynamicObject saved = table(entity).get(normalize(ref.getPkValue()));
            if (saved != null) {
                return copy(saved, depth - 1, true);
            }
        }
        if (!resolve) {
            DynamicObject lite = new DynamicObject(ref.getDynamicObjectType());
            lite.setPkValue(ref.getPkValue());
            return lite;
        }
        return copy(ref, 0, false);
    }
}

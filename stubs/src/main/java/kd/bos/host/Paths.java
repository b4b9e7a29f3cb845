// Stand-in for the platform's ORM path resolution: walks "a.b.c" through references, entries and
// multi-basedata rows. The context holds the current row of each entry being expanded.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public final class Paths {
    private Paths() {
    }

    /** Every value the path reaches (more than one where it crosses a collection not in the context). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object cur : current) {
                step(cur, segs[i], ctx, next, i == segs.length - 1);
            }
            current = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object v : current) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? pk(row.get("fbasedataid")) : row.getPkValue());
                }
            } else {
                out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return out;
    }

    /** The first value the path reaches, or null. */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> all = values(obj, path, ctx);
        return all.isEmpty() ? null : all.get(0);
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static void step(Object cur, String seg, Map<String, DynamicObject> ctx, List<Object> next, boolean last) {
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        if (o.values().containsKey(seg) || o.getDynamicObjectType().getProperty(seg) != null) {
            Object v = o.get(seg);
            if (v instanceof DynamicObjectCollection) {
                IDataEntityProperty p = o.getDynamicObjectType().getProperty(seg);
                if (p instanceof EntryProp && ctx != null && ctx.containsKey(seg)) {
                    next.add(ctx.get(seg));
                } else if (p instanceof EntryProp || !last) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        next.add(row);
                    }
                } else {
                    next.add(v);
                }
            } else {
                next.add(v);
            }
            return;
        }
        if (seg.endsWith("_id") && o.containsProperty(seg.substring(0, seg.length() - 3))) {
            next.add(pk(o.get(seg.substring(0, seg.length() - 3))));
            return;
        }
        if (o.containsProperty("fbasedataid")) {
            step(o.get("fbasedataid"), seg, ctx, next, last);
            return;
        }
        String entry = entryOf(o.getDynamicObjectType(), seg);
        if (entry != null) {
            step(o, entry, ctx, next, false);
            List<Object> rows = new ArrayList<>(next);
            next.clear();
            for (Object row : rows) {
                step(row, seg, ctx, next, last);
            }
            return;
        }
        throw new IllegalArgumentException("The entity " + o.getDynamicObjectType().getName() + " has no field " + seg);
    }

    /** The entry of the type whose rows hold the field, or null. */
    public static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getProperty(field) != null || entryOf(item, field) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    public static boolean isCollection(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }
}

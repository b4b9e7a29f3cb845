// Replacement for the sibling module kd.taxc.bdtaxr: comparing a field of two data entities.
package kd.taxc.bdtaxr.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    /** Whether both hold the same value in the field: basedata by pk; null, empty and absent alike. */
    public static boolean matchFiled(DynamicObject a, DynamicObject b, String field) {
        return Objects.equals(valueOf(a, field), valueOf(b, field));
    }

    private static Object valueOf(DynamicObject o, String field) {
        Object v = o == null || !o.containsProperty(field) ? null : o.get(field);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return "".equals(v) ? null : v;
    }
}

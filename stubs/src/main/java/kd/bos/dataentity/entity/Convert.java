// Stand-in helper of the platform's data entities: converts raw values to a property's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Convert {
    private Convert() {
    }

    public static Object toType(IDataEntityProperty p, Object v) {
        if (p == null) {
            return v;
        }
        Class<?> t = p.getPropertyType();
        if (v == null) {
            return t == Boolean.class ? Boolean.FALSE : null;
        }
        if (t == Long.class) {
            return v instanceof Long ? v : toLong(v);
        }
        if (t == Integer.class) {
            return v instanceof Integer ? v : (int) toLong(v);
        }
        if (t == BigDecimal.class) {
            return toDecimal(v);
        }
        if (t == Boolean.class) {
            return toBoolean(v);
        }
        if (t == String.class && !(v instanceof String)) {
            return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
        }
        if (t == OrmLocaleValue.class && !(v instanceof OrmLocaleValue)) {
            OrmLocaleValue value = new OrmLocaleValue();
            if (v instanceof LocaleString) {
                value.putAll((LocaleString) v);
            } else {
                value.setLocaleValue(String.valueOf(v));
            }
            return value;
        }
        if (t == Date.class && v instanceof Long) {
            return new Date((Long) v);
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}

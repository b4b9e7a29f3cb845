// Replacement for the sibling module kd.taxc.common: new ids, handed on to the platform's id service.
package kd.taxc.common.util;

import kd.bos.servicehelper.DBServiceHelper;

public class DBUtils {
    /** A new unique long id (for the table, when one is named). */
    public static long getLongId(String table) {
        return table == null ? DBServiceHelper.genGlobalLongId() : DBServiceHelper.genLongIds(table, 1)[0];
    }
}

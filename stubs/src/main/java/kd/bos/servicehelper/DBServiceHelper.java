// Stand-in for the platform's id service: ids from the store's one long sequence.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}

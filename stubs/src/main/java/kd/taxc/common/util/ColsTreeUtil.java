// Replacement for the sibling module kd.taxc.common: reads what the field-tree dialog returned.
package kd.taxc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

public final class ColsTreeUtil {
    private ColsTreeUtil() {
    }

    /** The chosen fields [{"id": key, "text": caption}, ...], or null when the dialog returned nothing. */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        return data == null || data.toString().trim().isEmpty() ? null : JSON.parseArray(data.toString());
    }
}

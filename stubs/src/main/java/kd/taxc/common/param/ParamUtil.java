// Replacement for the sibling module kd.taxc.common: whether an app parameter is controlled by the group
// (root org), as its parameter form declares under "groupControl".
package kd.taxc.common.param;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Metadata;

public class ParamUtil {
    public static boolean isGroupControl(String pageKey, String paramKey) {
        if (pageKey == null || !Metadata.exists(pageKey)) {
            return false;
        }
        JSONArray keys = Metadata.get(pageKey).getJson().getJSONArray("groupControl");
        return keys != null && keys.contains(paramKey);
    }
}

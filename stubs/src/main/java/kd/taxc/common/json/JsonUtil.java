// Replacement for the sibling module kd.taxc.common: JSON text of an object, handed on to fastjson.
package kd.taxc.common.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}

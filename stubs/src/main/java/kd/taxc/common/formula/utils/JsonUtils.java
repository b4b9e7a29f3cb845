// Replacement for the sibling module kd.taxc.common: a JSON object read as a map of texts, handed on to fastjson.
package kd.taxc.common.formula.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class JsonUtils {
    /** The object's members in order; an empty map for a blank text. */
    public static Map<String, String> strToMap(String json) {
        if (StringUtils.isBlank(json)) {
            return new LinkedHashMap<>();
        }
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }
}

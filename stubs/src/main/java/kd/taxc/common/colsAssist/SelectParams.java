// Replacement for the sibling module kd.taxc.common: the parameters of the field-tree dialog, as
// PageShowHelper.showColsTreePage passes them in the custom params.
package kd.taxc.common.colsAssist;

import java.util.Map;

public class SelectParams {
    public static final String JSON_TREE = "jsonTree";
    public static final String MULTI = "isMulti";

    private String jsonTree;
    private boolean multi;

    public void fillByFormShowParameter(Map<String, Object> customParams) {
        Object tree = customParams.get(JSON_TREE);
        jsonTree = tree == null ? null : tree.toString();
        multi = Boolean.parseBoolean(String.valueOf(customParams.get(MULTI)));
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public boolean isMulti() {
        return multi;
    }
}

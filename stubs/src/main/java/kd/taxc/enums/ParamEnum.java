// Replacement for the sibling module kd.taxc.enums: the names of known tax app parameters, by app number and key.
package kd.taxc.enums;

public enum ParamEnum {
    TCVAT_SLRC("tcvat", "slrc", new MultiLangEnumBridge("税率容差", "ParamEnum_0", "taxc-enums")),
    TCVAT_INNOSPLITTAXRATESCALE("tcvat", "innosplittaxratescale",
            new MultiLangEnumBridge("进项即征即退无法划分税额分配比例小数位数", "ParamEnum_1", "taxc-enums"));

    private final String appNumber;
    private final String paramKey;
    private final MultiLangEnumBridge name;

    ParamEnum(String appNumber, String paramKey, MultiLangEnumBridge name) {
        this.appNumber = appNumber;
        this.paramKey = paramKey;
        this.name = name;
    }

    /** The parameter's name, or null for a parameter not listed here. */
    public static String getParamName(String appNumber, String paramKey) {
        for (ParamEnum e : values()) {
            if (e.appNumber.equals(appNumber) && e.paramKey.equals(paramKey)) {
                return e.name.loadKDString();
            }
        }
        return null;
    }
}

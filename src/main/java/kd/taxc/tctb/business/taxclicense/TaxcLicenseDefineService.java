/*
 * Lookup tables for what each licence combination unlocks. LicenseEnum maps a product version, a
 * licence model and a licence type to application group codes, and txLicenseVerEnum maps the same
 * key to features described by txLicenseEnum. Both lookups scan their constants in declaration
 * order and return the first one whose version and type match exactly and whose model list
 * contains the model. If two entries overlap, the later one is never returned. The two tables use
 * the same keys and are kept side by side.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.stream.IntStream;

import kd.taxc.enums.MultiLangEnumBridge;

/**
 * 许可定义：各许可版本、许可模式、许可类型下包含的应用（许可分组编码）与特性
 */
public class TaxcLicenseDefineService {

    private TaxcLicenseDefineService() {
    }

    /**
     * 版本包含的应用，应用以许可分组编码表示
     */
    public enum LicenseEnum {
        /**
         * Covers model 0 only; QUOTATION below adds the TDM and ITP codes for models 3 and 4 under
         * the same version and type.
         */
        STANDARD("2.0", new int[]{0}, 0, new String[]{"TCTB", "TCVAT", "TCCIT"}),
        QUOTATION("2.0", new int[]{3, 4}, 0, new String[]{"TCTB", "TCVAT", "TCCIT", "TDM", "ITP"});

        private final String ver;
        /**
         * Several models can share one definition. A lookup matches when the requested model is
         * any element of this array.
         */
        private final int[] modelTypes;
        private final int licType;
        private final String[] appid;

        LicenseEnum(String ver, int[] modelTypes, int licType, String[] appid) {
            this.ver = ver;
            this.modelTypes = modelTypes;
            this.licType = licType;
            this.appid = appid;
        }

        public String[] getAppid() {
            return appid;
        }

        /**
         * @return 版本、许可模式、许可类型对应的定义，没有时为null
         */
        public static LicenseEnum valueOfVer(String ver, int modelType, int licType) {
            for (LicenseEnum e : values()) {
                // Example: valueOfVer("2.0", 4, 0) fails on STANDARD, whose models are {0}, and
                // returns QUOTATION. Model 1, type 1 or a null ver matches nothing and yields
                // null, because e.ver is never null and equals(null) is false.
                if (e.ver.equals(ver) && e.licType == licType && IntStream.of(e.modelTypes).anyMatch(m -> m == modelType)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * 特性：id 为特性所在许可分组（39下的节点），mk 为许可服务校验的模块，bm 为显示的编码
     */
    public enum txLicenseEnum {
        /**
         * The three codes play different roles, so a new feature must fill each one for its own
         * purpose rather than reuse a single code.
         */
        GLOBAL_SUITE("3901", "taxc_globalsuite", "TXGS",
                new MultiLangEnumBridge("全球化套件", "TaxcLicenseDefineService_0", "taxc-tctb-business"));

        private final String id;
        private final String mk;
        private final String bm;
        private final MultiLangEnumBridge name;

        txLicenseEnum(String id, String mk, String bm, MultiLangEnumBridge name) {
            this.id = id;
            this.mk = mk;
            this.bm = bm;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getMk() {
            return mk;
        }

        public String getBm() {
            return bm;
        }

        public MultiLangEnumBridge getName() {
            return name;
        }
    }

    /**
     * 版本包含的特性
     */
    public enum txLicenseVerEnum {
        STANDARD("2.0", new int[]{0}, 0, new txLicenseEnum[]{txLicenseEnum.GLOBAL_SUITE}),
        QUOTATION("2.0", new int[]{3, 4}, 0, new txLicenseEnum[]{txLicenseEnum.GLOBAL_SUITE});

        private final String ver;
        private final int[] modelTypes;
        private final int licType;
        private final txLicenseEnum[] enumver;

        txLicenseVerEnum(String ver, int[] modelTypes, int licType, txLicenseEnum[] enumver) {
            this.ver = ver;
            this.modelTypes = modelTypes;
            this.licType = licType;
            this.enumver = enumver;
        }

        public txLicenseEnum[] getEnumver() {
            return enumver;
        }

        /**
         * @return 版本、许可模式、许可类型对应的特性定义，没有时为null
         */
        public static txLicenseVerEnum valueOfVersion(String ver, int modelType, int licType) {
            for (txLicenseVerEnum e : values()) {
                // Matches exactly as LicenseEnum.valueOfVer does. Both current entries hold only
                // GLOBAL_SUITE, so any key that matches yields the same feature list.
                if (e.ver.equals(ver) && e.licType == licType && IntStream.of(e.modelTypes).anyMatch(m -> m == modelType)) {
                    return e;
                }
            }
            return null;
        }
    }
}

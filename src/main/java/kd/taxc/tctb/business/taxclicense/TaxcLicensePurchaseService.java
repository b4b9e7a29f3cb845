/*
 * Reads the licence the tenant holds: the raw product info map from the licence server, the
 * licence model through a helper, and the licence type parsed from that map. These three values
 * are the key used by the TaxcLicenseDefineService lookups.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.Map;

import kd.bos.license.api.LicenseServer;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * 许可服务返回的购买信息：产品信息、许可模式与许可类型
 */
public class TaxcLicensePurchaseService {

    private TaxcLicensePurchaseService() {
    }

    /**
     * 所持许可的产品信息（productversion 产品版本、expdate 服务期、modeltype 许可模式、lictype 许可类型）
     *
     * @return 产品信息，未持有许可时为null
     */
    public static Map<String, String> getProductInfo() {
        return LicenseServer.getProductInfo();
    }

    /**
     * 许可模式：0 按税号，3 按席位报价，4 报价且境外税制各赠一个名额
     */
    public static int getModelType() {
        return TaxcLicenseCheckDataServiceHelper.getModelType().intValue();
    }

    /**
     * 许可类型，未持有许可时为0
     */
    public static int getLicType() {
        Map<String, String> info = getProductInfo();
        // A missing map, a missing key or an empty value all count as type 0. A non-numeric value
        // makes parseInt throw NumberFormatException.
        String licType = info == null ? null : info.get("lictype");
        return licType == null || licType.isEmpty() ? 0 : Integer.parseInt(licType);
    }
}

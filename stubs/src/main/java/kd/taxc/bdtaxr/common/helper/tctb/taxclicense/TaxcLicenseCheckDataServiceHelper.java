// Replacement for the sibling module kd.taxc.bdtaxr: licence data of the tax cloud read from the licence server.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.Map;

import kd.bos.license.api.LicenseServer;

public final class TaxcLicenseCheckDataServiceHelper {
    private TaxcLicenseCheckDataServiceHelper() {
    }

    /** The licensing model of the licence held ("modeltype" of its product info); 0 when none is held. */
    public static Integer getModelType() {
        Map<String, String> info = LicenseServer.getProductInfo();
        String model = info == null ? null : info.get("modeltype");
        return model == null || model.isEmpty() ? 0 : Integer.valueOf(model);
    }
}
